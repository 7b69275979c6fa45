/*
 * Builds a GET request for one message attachment and runs it through Gapi.callGapi on the Default
 * dispatcher, typing the reply as Response.Attachment.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches attachment data from its [messageId] and [attachmentId], or null if the operation failed.
 */
suspend fun Gapi.getAttachment(
    messageId: String,
    attachmentId: String
) = withContext(Dispatchers.Default) {
    // The path keeps a {userId} placeholder next to a userId entry of "me" in the parameter map,
    // and fields asks only for data.
    val gapiRequest = GapiRequest(
        "GET",
        "{userId}/messages/$messageId/attachments/$attachmentId",
        null,
        mapOf(
            "userId" to "me",
            "id" to attachmentId,
            "messageId" to messageId,
            "fields" to "data",
            "prettyPrint" to false
        )
    )

    Gapi.callGapi<Response.Attachment>(gapiRequest)
}
