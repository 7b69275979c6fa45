/*
 * Sends a thread-list request only after a sign-in job has finished and a credential exists, then
 * decodes the JSON reply into Response.ThreadList with Gson.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.gapi.task.CallGoogleApi
import com.google.gson.Gson

import kotlinx.coroutines.Job

internal suspend fun fetchThreadListInner(gapi: Gapi, request: GapiRequest): Response.ThreadList? = gapi.run {
    // Wait for any pending sign-in before calling the API
    signInJob?.join()

    // If no sign-in job exists at all, no request is sent and null is returned, even when a
    // credential is present.
    if ((signInJob != null) && (signInJob as Job).isCompleted && hasCredential()) {
        // Any call or parse failure yields null.
        try {
            val response = CallGoogleApi(request, gapi).executeRequest()
            try {
                Gson().fromJson(response, Response.ThreadList::class.java)
            } catch (e: Throwable) {
                null
            }
        } catch (e: Throwable) {
            null
        }
    } else {
        null
    }
}
