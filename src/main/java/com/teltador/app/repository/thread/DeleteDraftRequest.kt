/*
 * Deletes the draft with draftId through a Gapi DELETE request. The path's {userId} placeholder is
 * paired with a "me" entry in the parameter map. Returns the parsed response or null.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Gapi.deleteDraft(
    draftId: String
): Any? {
    val request = GapiRequest(
        "DELETE",
        "{userId}/drafts/$draftId",
        null,
        mapOf(
            "userId" to "me",
            "prettyPrint" to false,
        )
    )
    return withContext(Dispatchers.Default) {
        callGapiInContext(request)
    }
}
