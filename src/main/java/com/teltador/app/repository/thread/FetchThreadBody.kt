/*
 * Fetches one thread in the given format by building a GET request and running it on the Default
 * dispatcher, giving null when sign-in is missing or the call or parsing fails.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.model.thread.Thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Gapi.fetchThread(
    threadId: String,
    format: Thread.ThreadFormat
): Thread? {
    val threadRequest =
        GapiRequest(
            requestMethod = "GET",
            requestUrl = "{userId}/threads/$threadId",
            body = null,
            urlParams =
                mapOf(
                    "userId" to "me",
                    "id" to threadId,
                    "format" to format.format,
                    "prettyPrint" to false
                )
        )
    return withContext(Dispatchers.Default) {
        // The receiver is passed on explicitly because runThreadRequest takes the Gapi as a
        // parameter.
        runThreadRequest(this@fetchThread, threadRequest)
    }
}
