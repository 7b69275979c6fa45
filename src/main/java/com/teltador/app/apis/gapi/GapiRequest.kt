/*
 * Describes one API call: method, URL, URL params and the body serialized to JSON once, at
 * construction. Serialization failures are logged and leave bodyStr null.
 */
package com.teltador.app.apis.gapi

import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.features.compose.ResumableRequest
import com.teltador.app.helpers.Logger
import com.google.gson.Gson
import java.io.InputStream

class GapiRequest(
    val requestMethod: String,
    val requestUrl: String,
    body: Any?,
    val urlParams: Map<String, Any?>
) {
    val bodyStr: String? = if (body != null) {
        try {
            Gson().toJson(body)
        } catch (t: Throwable) {
            Logger.error(TAG, "[:init] Exception: ${t.localizedMessage}", t)
            null
        }
    } else {
        null
    }

    var draftToChunk: Draft? = null
        set(value) {
            field = value
            isUpload = true
        }
    /**
     * For example, a ResumableRequest body that serializes to 6,000,000 characters sets this to
     * true.
     */
    var isUpload: Boolean = body is ResumableRequest && (bodyStr?.length ?: 0) > 5_000_000
    var onInputStream: ((InputStream) -> Unit)? = null

    companion object {
        private const val TAG = "[GapiRequest]"
    }
}
