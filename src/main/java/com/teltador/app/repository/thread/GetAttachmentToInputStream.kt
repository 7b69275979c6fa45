package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches attachment data from its [messageId] and [attachmentId], or null if the operation failed.
 *
 * The given [onInputStream] is set on the request.
 */
suspend fun Gapi.getAttachment(messageId: String,
                               attachmentId: String,
                               onInputStream: ((InputStream) -> Unit)?) =
        withContext(Dispatchers.Default) {
            // The request matches the other overload, except that onInputStream is set on it with
            // apply before the call is made.
            val gapiRequest = GapiRequest("GET",
                    "{userId}/messages/$messageId/attachments/$attachmentId",
                    null,
                    mapOf("userId" to "me",
                            "id" to attachmentId,
                            "messageId" to messageId,
                            "fields" to "data",
                            "prettyPrint" to false)).apply { this.onInputStream = onInputStream }

            // The response is typed as Any, so callers get no parsed attachment back and handle
            // the data in onInputStream.
            Gapi.callGapi<Any>(gapiRequest)
        }
