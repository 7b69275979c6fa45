/*
 * Runs the minimal-threads batch against the shared Gapi.instance on the Default dispatcher, so
 * the caller passes only the requests.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runMinimalThreadsBatchOnDefault(
    requests: List<GapiRequest>
): List<Response.Thread>? = withContext(Dispatchers.Default) {
    runMinimalThreadsBatch(
        gapi = Gapi.instance,
        requests = requests
    )
}
