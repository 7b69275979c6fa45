package com.teltador.app.apis.api

import com.teltador.app.helpers.Logger
import java.io.IOException
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Retrofit interceptor used to transparently inject or remove data related to Teltador API such as `acces-token`,
 * `user-agent` headers
 */
class TeltadorInterceptor : Interceptor {

    companion object {
        /**
         * Tag used to identify this interceptor in the logs
         */
        private const val TAG: String = "[TeltadorInterceptor]"
    }

    /**
     * The url values must match the Retrofit base URL exactly, because intercept finds the
     * monolith url in the request URL and replaces it with the service url plus the version.
     */
    private enum class TeltadorMicroService(val url: String, val version: String) {
        MONOLITH(Teltador.baseUrl, "3.2"),
        MEETING(Teltador.baseUrl + "meeting/", "1")
    }

    private enum class TeltadorHeader(val value: String) {
        AUTHENTICATED("GTH-Authenticated"),
        MICRO_SERVICE("GTH-Micro-Service")
    }

    /**
     * Used to inject access token into the request
     */
    private var mAccessToken: String? = null

    /**
     * Sets the access token to inject when a request needs to be authenticated
     */
    fun setAccessToken(accessToken: String) {
        mAccessToken = accessToken
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // Only the exact value "true" counts. A missing header or "false" sends the request
        // without Authorization.
        val isAuthenticated: Boolean = (request.header(TeltadorHeader.AUTHENTICATED.value) == "true")

        val microServiceInput: String? = request.header(TeltadorHeader.MICRO_SERVICE.value)
        // A missing header selects the monolith. getMicroServiceData also maps unknown names to
        // the monolith.
        val microService: TeltadorMicroService =
            getMicroServiceData(microServiceInput ?: TeltadorMicroService.MONOLITH.name)

        // Request customization: add request headers
        val requestBuilder: Request.Builder = request.newBuilder()

        // Add useful headers for requests
        requestBuilder.header("User-Agent", "Teltador/1.9.28 (android; com.teltador.app; build:473)")
        // Indicate that we expect a JSON response
        requestBuilder.header("Accept", "application/json")
        // Indicate that the body is JSON
        requestBuilder.header("Content-Type", "application/json")

        // If setAccessToken has not run yet, an authenticated request still goes out, just without
        // an Authorization header.
        if (isAuthenticated) {
            // This request requires access token to be authenticated
            mAccessToken?.let { requestBuilder.header("Authorization", "Bearer $it") }
        }

        val requestUrl: String = request.url.toString()
        val newUrl = requestUrl.replace(
            TeltadorMicroService.MONOLITH.url,
            microService.url + "v" + microService.version + "/"
        )
        requestBuilder.url(newUrl)

        // Remove unnecessary headers
        TeltadorHeader.values().forEach {
            // The routing headers are stripped after being read, so they never reach the server.
            requestBuilder.removeHeader(it.value)
        }

        // Build the customized request using the builder
        request = requestBuilder.build()

        // Proceed with the request to get a response
        val response: Response = this.proceed(
            chain = chain,
            request = request
        )

        // ResponseBody.toString() does not read the stream, so the body is still available to
        // Retrofit after logging.
        Logger.debug("[:proceed] ${response.protocol} - ${request.url} ${response.code} - ${response.body.toString()}")

        return response
    }

    private fun getMicroServiceData(key: String): TeltadorMicroService {
        val k: String = key.lowercase(Locale.getDefault())

        return if (k == "monolith") {
            TeltadorMicroService.MONOLITH
        } else if (k == "meeting") {
            TeltadorMicroService.MEETING
        } else {
            TeltadorMicroService.MONOLITH
        }
    }

    /**
     * Proceeds with the request, retrying on I/O failures while `retryCount` allows it;
     * otherwise logs the failure and throws it on, as an IOException.
     */
    private fun proceed(chain: Interceptor.Chain, request: Request, retryCount: Int = 1): Response {
        // With the default retryCount of 1, an IOException allows at most two attempts in total.
        // Any other Throwable gets no retry.
        return try {
            chain.proceed(request)
        } catch (e: Throwable) {
            fun onException() {
                if (e is IOException) {
                    Logger.warn(TAG, "[:proceed] Retry count: ${retryCount}, ${request.url} Exception: ${e.localizedMessage}", e)
                } else {
                    Logger.error(TAG, "[:proceed] Retry count: ${retryCount}, ${request.url} Exception: ${e.localizedMessage}", e)
                }
            }

            // Each retry decrements retryCount, so the logged count is the number of retries left.
            if (retryCount > 0 && e is IOException) {
                this.proceed(chain, request, retryCount - 1)
            } else {
                onException()
                // OkHttp throws an interceptor's non-I/O error again on its own thread for
                // enqueued calls, which would crash the app, so it goes on as an IOException.
                throw e as? IOException ?: IOException(e)
            }
        }
    }
}
