/*
 * Runs the batch thread request on the Default dispatcher through the shared Gapi instance and
 * passes its nullable result through unchanged.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchBatch(requests: List<GapiRequest>) = withContext(Dispatchers.Default) {
    Gapi.instance.batchRequestThreads(requests)
}
