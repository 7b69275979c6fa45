/*
 * Looks up the id of a draft by its RFC 822 message id, running a drafts search on
 * Dispatchers.Default and parsing the JSON reply. It waits for sign-in first, and any sign-in or
 * request failure becomes null.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.gapi.task.CallGoogleApi
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("ReplaceSingleLineLet")
internal suspend fun Gapi.findDraftId(rfcMessageId: String?): String? {
    val draftsResult = withContext(Dispatchers.Default) {
        executeFindDraftIdRequest(
            request = GapiRequest(
                requestMethod = "GET",
                requestUrl = "{userId}/drafts",
                body = null,
                urlParams = mapOf(
                    "userId" to "me",
                    "q" to "rfc822msgid:\"$rfcMessageId\"",
                    "fields" to "drafts(id)",
                    "prettyPrint" to false
                )
            ),
            gapi = Gapi.instance
        )
    }
    // Only the first matching draft's id is returned. An empty or missing drafts list gives null.
    return draftsResult?.drafts?.firstOrNull()?.let { it.id }
}

private suspend fun executeFindDraftIdRequest(
    request: GapiRequest,
    gapi: Gapi
): Response.FindDraftIdResult? {

    // Wait for google connection
    gapi.signInJob?.join()

    // Check for google connection success
    if (gapi.signInJob?.isCompleted != true || !gapi.hasCredential()) return null

    return try {
        val result = CallGoogleApi(request, gapi).executeRequest()
        // The raw result is cast to String before Gson maps it. A non-string result or malformed
        // JSON throws here, and the catch turns that into null.
        Gson().fromJson(result as String, Response.FindDraftIdResult::class.java)
    } catch (t: Throwable) {
        null
    }
}
