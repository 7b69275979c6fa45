/*
 * Builds Retrofit clients for the backend whose HTTPS connections accept only two pinned
 * certificates, and runs endpoint calls through them with retries. The companion holds a lazily
 * created shared instance. init must load the certificates into it from app assets before any
 * request. createInstanceService makes per-user instances that copy those certificates and carry
 * the user's email and token. fetch forwards to call, which moves to the IO dispatcher, can wait
 * for signInJob, invokes the endpoint by reflection through processCall, and on any failure logs
 * and calls itself with one fewer retry, refreshing the token first on a 401.
 */
package com.teltador.app.apis.api

import android.content.Context
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.gson.TeltadorGson
import com.teltador.app.repository.UserRepository
import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Teltador private constructor() {
    companion object {
        private const val TAG = "[Teltador]"
        val instance: Teltador by lazy { Teltador() }

        /**
         * The backend base URL. The system property teltador.api.url points runs and tests at
         * another server, e.g. the replacement in stubs/ on 127.0.0.1.
         */
        val baseUrl: String
            get() = System.getProperty("teltador.api.url", "https://api.mailassist.example/")

        /**
         * Calls an endpoint that takes no arguments, so the parameter type is fixed to Any?.
         * Returns null when every attempt fails.
         */
        suspend inline fun <reified R : Any?> fetch(
            endpoint: KFunction<R>,
            awaitSignIn: Boolean = true,
            teltadorInstance: Teltador = instance,
            retryLeft: Int = 3
        ): R? {
            return call<Any?, R>(endpoint, teltadorInstance, awaitSignIn = awaitSignIn, retryLeft = retryLeft)
        }

        /**
         * params are spread as the endpoint's arguments, so their order must match the endpoint's
         * parameters that follow the receiver.
         */
        suspend inline fun <reified P : Any?, reified R : Any?> fetch(
            endpoint: KFunction<R>,
            params: Array<P>,
            awaitSignIn: Boolean = true,
            teltadorInstance: Teltador = instance,
            retryLeft: Int = 3
        ): R? {
            return call(endpoint, teltadorInstance, *params, awaitSignIn = awaitSignIn, retryLeft = retryLeft)
        }

        /**
         * Any thrown failure leads to a call with retryLeft - 1, so the default of 3 allows up to
         * four attempts (3, 2, 1, 0) before null is returned. A successful result returns straight
         * from inside the try.
         */
        suspend fun <P, R> call(
            endpoint: KFunction<R>,
            teltador: Teltador,
            vararg params: P,
            awaitSignIn: Boolean,
            retryLeft: Int = 3
        ): R? {
            return withContext(Dispatchers.IO) {
                try {
                    if (awaitSignIn) {
                        // A null signInJob means there is nothing to wait for. Otherwise the
                        // request starts only after that job completes.
                        teltador.signInJob?.join()
                    }
                    return@withContext processCall(endpoint, teltador.service, *params)
                } catch (throwable: Throwable) {
                    when (throwable) {
                        is CancellationException -> {
                            Logger.warn(
                                TAG,
                                "[:call] CancellationException: ${throwable.localizedMessage}",
                                throwable
                            )
                        }
                        is IOException -> {
                            Logger.warn(TAG, "[:call] IOException: ${throwable.localizedMessage}", throwable)
                        }
                        is HttpException -> {
                            // On 401 the user's token is refreshed before retrying; a failing refresh signs out
                            if (retryLeft > 0 && throwable.code() == 401) {
                                // Only an instance with a userEmail can refresh. Without one, a
                                // 401 falls through to a plain retry with the same token.
                                val userEmail = teltador.userEmail
                                if (userEmail != null) {
                                    // Refreshing cannot fix a 401 from the refresh endpoint
                                    // itself. If Gapi's userId is this user, it signs out and
                                    // returns null with no retry. Otherwise the code falls through
                                    // to a retry.
                                    if (endpoint == Endpoints::refreshToken) {
                                        if (Gapi.instance.userId == userEmail) {
                                            Gapi.instance.signOut()
                                            return@withContext null
                                        }
                                    } else {
                                        val user = UserRepository.instance.getByEmail(userEmail)
                                        // The refresh uses this same instance and is saved. A
                                        // missing user or a null result skips the save, but the
                                        // retry below still runs.
                                        user?.refreshTeltadorToken(true, teltador)?.save()
                                    }
                                }
                            } else {
                                // Reached when retries are used up or the code is not 401. For
                                // example, a 401 with retryLeft 0 lands here and is logged as a
                                // warning. Codes in this list are warnings and all others are
                                // errors.
                                val httpExceptionWarnCodes = listOf(
                                    HttpURLConnection.HTTP_BAD_REQUEST,
                                    HttpURLConnection.HTTP_UNAUTHORIZED,
                                    HttpURLConnection.HTTP_BAD_GATEWAY,
                                    HttpURLConnection.HTTP_GATEWAY_TIMEOUT,
                                )
                                if (httpExceptionWarnCodes.contains(throwable.code())) {
                                    Logger.warn(
                                        TAG,
                                        "[:call] HttpException: ${throwable.localizedMessage}",
                                        throwable
                                    )
                                } else {
                                    Logger.error(
                                        TAG,
                                        "[:call] HttpException: ${throwable.localizedMessage}",
                                        throwable
                                    )
                                }
                            }
                        }
                        else -> {
                            Logger.error(TAG, "[:call] Exception: ${throwable.localizedMessage}", throwable)
                        }
                    }
                }

                // Every caught failure reaches this point, including one that refreshed the token.
                // The recursive call runs inside this IO context.
                if (retryLeft > 0) {
                    return@withContext call(
                        endpoint,
                        teltador,
                        *params,
                        awaitSignIn = awaitSignIn,
                        retryLeft = retryLeft - 1
                    )
                }

                null
            }
        }

        /**
         * Endpoint references are unbound members of Endpoints, so service is passed first as the
         * receiver. Suspend endpoints go through callSuspend and plain ones through call. Whatever
         * the endpoint throws propagates to call.
         */
        private suspend fun <P, R> processCall(
            endpoint: KFunction<R>,
            service: Endpoints,
            vararg params: P
        ): R {
            return withContext(Dispatchers.IO) {
                when {
                    params.isEmpty() && endpoint.isSuspend -> endpoint.callSuspend(service)
                    params.isEmpty() && !endpoint.isSuspend -> endpoint.call(service)
                    endpoint.isSuspend -> endpoint.callSuspend(service, *params)
                    else -> endpoint.call(service, *params)
                }
            }
        }

        /**
         * Each certificate loads only while still null, so repeated calls keep the first ones
         * loaded.
         */
        fun init(context: Context) {
            if (instance.teltadorApiCert == null) {
                instance.teltadorApiCert = loadCertByName(context, "production-cert.pem")
            }
            if (instance.oldTeltadorApiCert == null) {
                instance.oldTeltadorApiCert = loadCertByName(context, "old-production-cert.pem")
            }
        }

        /**
         * Returns null if the parsed certificate is not an X509Certificate. use closes the stream
         * even if parsing throws.
         */
        private fun loadCertByName(context: Context, certName: String): X509Certificate? {
            val cf = CertificateFactory.getInstance("X.509")
            return BufferedInputStream(context.assets.open("certs/$certName")).use { caInput ->
                cf.generateCertificate(caInput) as? X509Certificate
            }
        }

        suspend fun createInstanceService(user: User): Teltador? =
            withContext(Dispatchers.Default) {
                // A user without an access token gets no instance.
                if (user.accessToken.isEmpty()) {
                    return@withContext null
                }

                // A separate instance, so each user has their own interceptor token and email
                // apart from the shared instance.
                val instance = Teltador()
                // The pinned certificates are loaded into the shared instance only, so they are
                // copied here.
                instance.teltadorApiCert = Teltador.instance.teltadorApiCert
                instance.oldTeltadorApiCert = Teltador.instance.oldTeltadorApiCert
                // The refresh sends its request through the new instance. user.accessToken is read
                // only after the refresh and save.
                user.refreshTeltadorToken(teltadorInstance = instance)?.save()
                instance.accessToken = user.accessToken
                instance.userEmail = user.email

                instance
            }

        /**
         * Returns null when no user has this email, or when that user has no access token.
         */
        suspend fun createInstanceService(email: String): Teltador? =
            withContext(Dispatchers.Default) {
                UserRepository.instance.getByEmail(email)?.let {
                    createInstanceService(it)
                }
            }
    }

    /**
     * The trust manager below reads these at each handshake, so they can be set after
     * construction, as init and createInstanceService do. While both are null, a presented
     * certificate matches neither.
     */
    var teltadorApiCert: X509Certificate? = null
    var oldTeltadorApiCert: X509Certificate? = null
    /**
     * call joins this before a request when awaitSignIn is true.
     */
    var signInJob: Job? = null

    /**
     * Created during init, when it is added to the HTTP client.
     */
    private val mInterceptor by lazy { TeltadorInterceptor() }

    var service: Endpoints
    var userEmail: String? = null

    /**
     * The setter forwards each new token to the interceptor. The initial empty value is stored
     * directly and is not forwarded.
     */
    var accessToken: String = ""
        set(value) {
            field = value
            mInterceptor.setAccessToken(value)
        }

    init {
        // Only the pinned API certificates are trusted
        val trustManagers: Array<TrustManager> = arrayOf(object : X509TrustManager {
            @Throws(CertificateException::class)
            override fun checkClientTrusted(certs: Array<X509Certificate>?, authType: String?) {
                try {
                    // An expired or not-yet-valid first certificate becomes a
                    // CertificateException.
                    certs?.firstOrNull()?.checkValidity()
                } catch (e: Throwable) {
                    throw CertificateException("Certificate not valid or trusted.")
                }

                // The chain's first certificate must equal, by equals, one of the two pinned
                // certificates.
                if (listOf(teltadorApiCert, oldTeltadorApiCert).contains(certs?.first())) {
                    return
                }
                throw CertificateException("Wrong certificate !")
            }

            // Applies the same validity and pin rule to the certificate the server presents.
            @Throws(CertificateException::class)
            override fun checkServerTrusted(certs: Array<X509Certificate>?, authType: String?) {
                try {
                    certs?.firstOrNull()?.checkValidity()
                } catch (e: Throwable) {
                    throw CertificateException("Certificate not valid or trusted.")
                }

                if (listOf(teltadorApiCert, oldTeltadorApiCert).contains(certs?.first())) {
                    return
                }
                throw CertificateException("Wrong certificate !")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return emptyArray()
            }
        })
        val sslContext: SSLContext = SSLContext.getInstance("TLS")
        // Default key managers and random source, with only the trust manager replaced.
        sslContext.init(null, trustManagers, null)

        // OkHttp takes the trust manager together with the socket factory built from it.
        val httpClient = OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustManagers[0] as X509TrustManager)

        httpClient.addInterceptor(mInterceptor)

        // baseUrl is read once here, so a changed system property affects only instances created
        // afterwards.
        val mRetrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(TeltadorGson.instance.gson))
            .client(httpClient.build())
            .build()

        service = mRetrofit.create(Endpoints::class.java)
    }
}
