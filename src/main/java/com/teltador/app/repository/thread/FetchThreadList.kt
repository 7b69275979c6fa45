/*
 * Builds a GET request on the {userId}/threads path for user "me", filtered by label ids and page
 * token, and passes it to fetchThreadListGapi.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response

internal suspend fun Gapi.fetchThreadList(labelIds: List<String>, pageToken: String?, q: String?): Response.ThreadList? {
    val params = mutableMapOf(
        "userId" to "me",
        "maxResults" to ThreadRepository.MAX_RESULT,
        "labelIds" to labelIds,
        "pageToken" to pageToken
    )

    // A null or empty query is left out of the request rather than sent blank.
    if (!q.isNullOrEmpty()) params["q"] = q

    params["fields"] = "threads(id, historyId), nextPageToken, resultSizeEstimate"
    params["prettyPrint"] = false

    val gapiRequest = GapiRequest("GET", "{userId}/threads", null, params)

    return fetchThreadListGapi(gapiRequest)
}
