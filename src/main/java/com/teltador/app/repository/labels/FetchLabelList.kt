/*
 * Runs a prepared label-list request on the Default dispatcher with the shared Gapi instance,
 * after waiting for its sign-in job. It returns null when sign-in is absent or incomplete, when no
 * credential exists, when the call throws, or when the JSON does not parse into
 * Response.LabelList.
 */
package com.teltador.app.repository.labels

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.gapi.task.CallGoogleApi
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun fetchLabelList(request: GapiRequest): Response.LabelList? {
    val gapiInstance = Gapi.instance
    return withContext(Dispatchers.Default) {
        gapiInstance.signInJob?.join()
        if (gapiInstance.signInJob?.isCompleted == true && gapiInstance.hasCredential()) {
            runCatching {
                CallGoogleApi(request, gapiInstance).executeRequest()
            }.getOrNull()?.let {
                runCatching {
                    Gson().fromJson(it, Response.LabelList::class.java)
                }.getOrNull()
            }
        } else {
            null
        }
    }
}
