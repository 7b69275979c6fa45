/*
 * Runs a Gapi request on the Default dispatcher through callGapiWithCredential, using the shared
 * Gapi.instance.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun callGapiInContext(request: GapiRequest): Any? {
    return withContext(Dispatchers.Default) {
        callGapiWithCredential(
            gapi = Gapi.instance,
            request = request
        )
    }
}
