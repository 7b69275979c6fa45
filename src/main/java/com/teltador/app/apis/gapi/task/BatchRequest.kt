/*
 * Sends a list of Gmail API calls in batches and returns their successful response bodies as one
 * JSON array string. start builds a single Gmail service, splits the requests into chunks of at
 * most 100 and runs executeBatch on each chunk in turn, appending that chunk's results.
 * executeBatch queues every call with a callback, executes the batch on the IO dispatcher and
 * blocks on a latch until each callback has fired. Any error thrown along the way is logged and
 * makes start return null.
 */
package com.teltador.app.apis.gapi.task

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.utils.GoogleApiRequest
import com.teltador.app.helpers.Logger
import com.google.api.client.googleapis.batch.BatchCallback
import com.google.api.client.http.HttpHeaders
import com.google.api.services.gmail.Gmail
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch

class BatchRequest(
    private val mRequests : List<GapiRequest>,
    private val mGapiInstance : Gapi
) {
    companion object {
        private const val TAG = "[BatchRequest]"

        // maximum number of calls sent in a single batch request
        private const val BATCH_REQUEST_CALLS_LIMIT = 100
    }

    /**
     * Returns the joined results of all chunks, "[]" when nothing succeeded, or null on a thrown
     * error, which also discards results from earlier chunks; for example, 250 requests run as
     * chunks of 100, 100 and 50.
     */
    suspend fun start() : String? = withContext(Dispatchers.Default) {
        val service = mGapiInstance.buildGmailService()
        val responses = ArrayList<Any>()

        try {
            mRequests.chunked(BATCH_REQUEST_CALLS_LIMIT).forEach {
                responses.addAll(executeBatch(service, it))
            }

            if (responses.isNotEmpty()) {
                Gson().toJson(responses)
            } else {
                "[]"
            }
        } catch (e: Throwable) {
            // IOException, CancellationException and an IllegalArgumentException with exactly this
            // message are logged as warnings; every other error is logged as an error.
            when {
                e is IOException -> {
                    Logger.warn(TAG, "[:start] IOException: " + e.localizedMessage, e)
                }
                e is CancellationException -> {
                    Logger.warn(TAG, "[:start] CancellationException: " + e.localizedMessage, e)
                }
                (e as? IllegalArgumentException)?.localizedMessage == "no JSON input found" -> {
                    Logger.warn(TAG, "[:start] Exception: " + e.localizedMessage, e)
                }
                else -> {
                    Logger.error(TAG, "[:start] Exception: " + e.localizedMessage, e)
                }
            }
            null
        }
    }

    private suspend fun executeBatch(
        service: Gmail,
        requests: List<GapiRequest>
    ) : List<Any> = withContext(Dispatchers.Default) {
        // Each callback counts down once, whether it succeeds or fails, so await returns only
        // after every queued call has been answered.
        val latch = CountDownLatch(requests.size)
        val batch = service.batch()
        val results = ArrayList<Any>()

        // With no requests, the batch is never executed and an empty list is returned.
        if (requests.isNotEmpty()) {
            for (requestParams in requests) {
                val request = GoogleApiRequest(
                    service = service,
                    method = requestParams.requestMethod,
                    url = requestParams.requestUrl,
                    content = requestParams.bodyStr,
                    responseClass = Any::class.java,
                    parameters = requestParams.urlParams
                )
                request.queue(batch, Any::class.java, object: BatchCallback<Any, Any> {
                    override fun onSuccess(t: Any?, responseHeaders: HttpHeaders?) {
                        // Null bodies are dropped, so the result list can be shorter than the
                        // request list.
                        if (t != null) {
                            results.add(t)
                        }
                        latch.countDown()
                    }

                    // A failed call is logged and left out of the results, so it does not fail the
                    // whole batch.
                    override fun onFailure(error: Any?, responseHeaders: HttpHeaders?) {
                        Logger.error(TAG, "[:start.queue.onFailure] " + Gson().toJson(error))
                        latch.countDown()
                    }
                })
            }
            // execute and await both block the thread, so they run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                batch.execute()
                latch.await()
            }
        }
        return@withContext results
    }
}
