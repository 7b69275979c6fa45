/*
 * Waits for any pending sign-in, then sends the request and parses the response text with Gson;
 * otherwise returns null.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.task.CallGoogleApi
import com.google.gson.Gson

internal suspend fun callGapiWithCredential(
    gapi: Gapi,
    request: GapiRequest
): Any? {
    gapi.signInJob?.join()

    // A missing sign-in job counts as not completed, so null is returned.
    val hasJobCompleted = gapi.signInJob?.isCompleted ?: false

    return if (hasJobCompleted && gapi.hasCredential()) {
        // Any failure yields null instead of throwing.
        runCatching {
            val result = CallGoogleApi(request, gapi).executeRequest()
            Gson().fromJson(result, Any::class.java)
        }.getOrNull()
    } else {
        null
    }
}
