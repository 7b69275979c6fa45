/*
 * Sends all requests as one batch after sign-in has finished and parses the reply as a list of
 * threads.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.gapi.task.BatchRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal suspend fun runMinimalThreadsBatch(
    gapi: Gapi,
    requests: List<GapiRequest>
): List<Response.Thread>? {
    gapi.signInJob?.join()
    // Gives null when there is no sign-in job or no credential, and any exception from the batch
    // or parsing also gives null.
    return if (gapi.signInJob?.isCompleted != true || !gapi.hasCredential()) null
    else runCatching {
        val response = BatchRequest(requests, gapi).start()
        Gson().fromJson<List<Response.Thread>>(response, object : TypeToken<List<Response.Thread>>() {}.type)
    }.getOrNull()
}
