/*
 * Runs a single request after waiting for sign-in and parses the JSON reply into a Thread; a
 * missing sign-in job, a missing credential or any thrown error yields null.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.task.CallGoogleApi
import com.teltador.app.apis.model.thread.Thread
import com.google.gson.Gson

internal suspend fun runThreadRequest(
    gapi: Gapi,
    request: GapiRequest
): Thread? {
    gapi.signInJob?.join()
    return if (gapi.signInJob?.isCompleted != true || !gapi.hasCredential()) null
    else runCatching {
        val jsonResponse =
            CallGoogleApi(request, gapi).executeRequest()
        Gson().fromJson(jsonResponse, Thread::class.java)
    }.getOrNull()
}
