/*
 * Builds one GET request per thread id, asking for the minimal thread format with only the id and
 * historyId fields, then sends them as one batch on the Default dispatcher and returns the parsed
 * threads or null.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.model.thread.Thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Gapi.fetchMinimalThreads(
    threadIds: List<String>
): List<Response.Thread>? {
    // Requests keep the order of threadIds, and duplicate ids produce duplicate requests.
    val requests: List<GapiRequest> =
        threadIds.map { threadId ->
            GapiRequest(
                requestMethod = "GET",
                requestUrl = "{userId}/threads/$threadId",
                body = null,
                urlParams = mapOf(
                    "userId" to "me",
                    "format" to Thread.ThreadFormat.MINIMAL.format,
                    "fields" to "id, historyId",
                    "prettyPrint" to false
                )
            )
        }
    return withContext(Dispatchers.Default) {
        runMinimalThreadsBatchOnDefault(
            requests = requests
        )
    }
}
