/*
 * Runs fetchThreadListInner on Dispatchers.Default against the shared Gapi.instance and returns
 * its decoded thread list or null.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchThreadListGapi(request: GapiRequest): Response.ThreadList? = withContext(Dispatchers.Default) {
    Gapi.instance.run {
        fetchThreadListInner(this, request)
    }
}
