/*
 * Runs one Google API request built from a GapiRequest and returns its result as a JSON string.
 * The constructor wraps the request in a GoogleApiRequest tied to the Gmail service from the Gapi
 * instance. executeRequest suspends while a separate coroutine runs the blocking call on the IO
 * dispatcher. Auth failures sign the Gapi session out, and other IO failures are retried.
 */
package com.teltador.app.apis.gapi.task

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.utils.GoogleApiRequest
import com.teltador.app.helpers.Logger
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class CallGoogleApi(val request: GapiRequest, val gapiInstance: Gapi) {

    /**
     * Built once per instance, so every retry reuses this same request object with the same
     * method, URL, body and parameters.
     */
    private var mGoogleApiRequest: GoogleApiRequest<Any>? = GoogleApiRequest(
        gapiInstance.buildGmailService(), request.requestMethod, request.requestUrl,
        request.bodyStr, Any::class.java, request.urlParams
    )


    /**
     * retryCount limits the extra attempts made after IOExceptions: with the default 1, a first
     * IOException retries with 0, and a second only logs a warning and yields null, so at most two
     * attempts run.
     */
    suspend fun executeRequest(retryCount: Int = 1): String? = withContext(Dispatchers.Default) {
        // This local shadows the request property, which is why the GapiRequest is reached through
        // this@CallGoogleApi below.
        val request = mGoogleApiRequest ?: return@withContext null
        val currentUserId = gapiInstance.userId
        suspendCancellableCoroutine<String?> { continuation ->
            GlobalScope.launch(Dispatchers.Default) {
                try {
                    if (this@CallGoogleApi.request.onInputStream == null) {
                        val res = withContext(Dispatchers.IO) { request.execute() }
                        // Discard the result if the signed-in user changed during the call
                        if (currentUserId == gapiInstance.userId) {
                            continuation.resume(
                                Gson().toJson(res))
                        } else {
                            continuation.resume(null)
                        }
                    } else {
                        // In streaming mode the response goes only to the onInputStream callback,
                        // and the caller receives null.
                        val resStream = withContext(Dispatchers.IO) { request.executeAsInputStream() }
                        this@CallGoogleApi.request.onInputStream?.invoke(resStream)
                        continuation.resume(null)
                    }
                } catch (e: Throwable) {
                    var retried: String? = null
                    when (e) {
                        is UserRecoverableAuthException -> {
                            gapiInstance.signOut()
                        }
                        is IOException -> {
                            if (e.cause is UserRecoverableAuthException) {
                                // The client library wraps the auth error; the session is signed out.
                                gapiInstance.signOut()
                            } else if (retryCount > 0) {
                                retried = executeRequest(retryCount - 1)
                            } else Logger.warn(TAG, "[:executeNormalRequest] IOException: ${e.localizedMessage}", e)
                        }
                        is CancellationException -> {
                            Logger.warn(TAG, "[:executeNormalRequest] CancellationException: ${e.localizedMessage}")
                        }
                        else -> {
                            Logger.error(TAG, "[:executeNormalRequest] ${e.localizedMessage}", e)
                        }
                    }
                    // Each failure resumes the continuation once, with the retry's result for a
                    // retried IOException and null otherwise.
                    continuation.resume(retried)
                }
            }
        }
    }


    companion object {
        private const val TAG = "[CallGoogleApi]"
    }
}
