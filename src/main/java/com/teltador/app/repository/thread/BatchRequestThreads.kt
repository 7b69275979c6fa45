/*
 * Runs several API requests as one batch and parses the JSON reply into a list of Thread,
 * returning null instead of throwing on any failure.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.task.BatchRequest
import com.teltador.app.apis.model.thread.Thread
import com.google.gson.Gson

suspend fun Gapi.batchRequestThreads(
    requests: List<GapiRequest>
): List<Thread>? {
    signInJob?.join()
    // A null sign-in job also leads to null, as does a finished sign-in that left no credential.
    if (signInJob?.isCompleted != true || !hasCredential()) return null
    return try {
        val batchRequest = BatchRequest(requests, this)
        batchRequest.start()?.let {
            Gson().fromJson(
                it,
                ThreadListTypeToken().type
            )
        }
    } catch (e: Throwable) {
        null
    }
}
