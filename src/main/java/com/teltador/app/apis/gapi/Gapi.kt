package com.teltador.app.apis.gapi

import android.content.Context
import android.content.Intent

import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.TeltadorSignIn
import com.teltador.app.apis.gapi.task.BatchRequest
import com.teltador.app.apis.gapi.task.CallGoogleApi
import com.teltador.app.apis.gapi.task.SignIn
import com.teltador.app.apis.gapi.task.SignOut
import com.teltador.app.apis.gapi.task.SilentLogin
import com.teltador.app.apis.model.user.User
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.UserRepository
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.ExponentialBackOff
import com.google.api.services.gmail.Gmail
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coordinates Google sign-in and Gmail API access for one account; the companion delegates to the
 * shared singleton, while startInstanceFor can build separate instances that keep their own job,
 * credential and userId.
 */
class Gapi private constructor() {
    /***************
     * Singleton
     *****************/
    companion object {
        private const val TAG = "[Gapi]"
        const val RC_GOOGLE_PLUS_LOGIN = 4242

        // -- Globals instances
        val instance by lazy { Gapi() }

        /*****************************
         * Handle Instance Gapi Methods
         ****************************/

        fun signIn(context: Context) {
            // Any sign-in already running is cancelled first, so only one interactive sign-in job
            // is kept on the singleton at a time.
            Gapi.instance.signInJob?.cancel()
            Gapi.instance.signInJob = GlobalScope.launch(Dispatchers.Default) {
                SignIn(Gapi.instance).start(context)
                // Keeps the job active for 30 seconds after SignIn.start returns, so callGapi and
                // batchRequest, which join signInJob, wait until this delay ends or
                // signInHaveBeenCanceled cancels the job.
                delay(30000) // 30 seconds
            }
        }

        suspend fun silentLogin(user: User, context: Context, initTheFullApp: Boolean = true, retryCount: Int = 1) = withContext(Dispatchers.Default) {
            Gapi.instance.silentLogin(user, context, initTheFullApp, retryCount)
        }

        suspend fun silentLogin(userEmail: String, context: Context, initTheFullApp: Boolean = true) = withContext(Dispatchers.Default) {
            Gapi.instance.silentLogin(userEmail, context, initTheFullApp)
        }

        fun signInHaveBeenCanceled() {
            Gapi.instance.signInJob?.cancel()
        }

        fun handleSignInResult(context: Context, requestCode: Int, intent: Intent) {
            SignIn.handleSignInResult(context, requestCode, intent)
        }

        suspend fun signOut() = withContext(Dispatchers.Default) {
            Gapi.instance.signOut()
        }

        /**
         * Inline and reified so that T reaches the instance method as a concrete type; a
         * non-inline wrapper could not pass it on.
         */
        suspend inline fun <reified T> callGapi(request: GapiRequest): T? = withContext(Dispatchers.Default) {
            return@withContext Gapi.instance.callGapi<T>(request)
        }

        suspend inline fun <reified T> batchRequest(requests: List<GapiRequest>): T? = withContext(Dispatchers.Default) {
            return@withContext Gapi.instance.batchRequest<T>(requests)
        }

        fun currentUserId(): String? {
            return Gapi.instance.getUserId()
        }

        /**
         * Returns null for an empty email, and the singleton when it is already connected to that
         * email; otherwise it returns a new instance that has finished its silent login attempt.
         */
        suspend fun startInstanceFor(userEmail: String, context: Context): Gapi? {
            return withContext(Dispatchers.Default) {
                if (userEmail.isEmpty()) {
                    return@withContext null
                }

                // The singleton's userId and the name of its credential's selected account must
                // both match; a matching userId alone is not enough.
                if (userEmail == Gapi.currentUserId() && Gapi.instance.userIsConnected(userEmail)) {
                    return@withContext Gapi.instance
                }

                val newInstanceGapi = Gapi()
                newInstanceGapi.setUserIdForInstance(userEmail)
                // initTheFullApp is false, so the app's current user and full sign-in stay
                // untouched. If the repository has no user for this email, no job starts, and the
                // returned instance has no credential.
                newInstanceGapi.silentLogin(userEmail, context, false)
                newInstanceGapi.signInJob?.join()
                return@withContext newInstanceGapi
            }
        }
    }

    /**
     * The latest sign-in coroutine. callGapi and batchRequest treat a null or still-running job as
     * not signed in.
     */
    var signInJob: Job? = null
    var mGoogleSignInClient: GoogleSignInClient? = null // -- Google Account
    var mCredential: GoogleAccountCredential? = null // -- Google API Credential

    /**********************
     * Fields
     ********************/
    @get:JvmName("userIdValue")
    var userId: String? = null
        /**
         * Only setUserIdForInstance writes this. The getter is renamed on the JVM because the
         * getUserId() function below would otherwise have the same JVM signature.
         */
        private set

    fun hasCredential(): Boolean = mCredential != null

    suspend fun silentLogin(user: User, context: Context, initTheFullApp: Boolean = true, retryCount: Int = 1) = withContext(Dispatchers.Default) {
        this@Gapi.setUserIdForInstance(user.email)
        // A separate instance (startInstanceFor) leaves the app's backend user as it is.
        if (this@Gapi === Gapi.instance) Teltador.instance.userEmail = user.email

        // The current user and the full app sign-in are set before the silent login is launched,
        // so they do not wait for Google authentication.
        if (initTheFullApp) {
            CurrentUserRepository.instance.setCurrentUser(user)
            TeltadorSignIn.instance.fullSignIn(user)
        }

        // The new job is stored before the old one is cancelled, so a caller that reads signInJob
        // sees the replacement at once.
        val oldJob = this@Gapi.signInJob
        this@Gapi.signInJob = GlobalScope.launch(Dispatchers.Default) {
            oldJob?.cancel()
            SilentLogin(this@Gapi, user, initTheFullApp, retryCount).start(context)
        }
    }

    /**
     * Runs on IO for the repository lookup. An unknown email does nothing and leaves signInJob as
     * it was.
     */
    suspend fun silentLogin(userEmail: String, context: Context, initTheFullApp: Boolean = true) = withContext(Dispatchers.IO) {
        UserRepository.instance.getByEmail(userEmail)?.let { user ->
            this@Gapi.silentLogin(user, context, initTheFullApp)
        }
    }

    suspend fun signOut() = withContext(Dispatchers.Default) {
        SignOut(this@Gapi).start()
    }

    suspend inline fun <reified T> callGapi(request: GapiRequest): T? = withContext(Dispatchers.Default) {
        this@Gapi.signInJob?.join() // -- if the signInJob is not null we can try to join it to finish the login.
        // The check comes after the join because signInJob can be replaced by another login while
        // the join waits; a replacement that is still running yields null too.
        if (this@Gapi.signInJob == null || this@Gapi.signInJob?.isCompleted == false || !this@Gapi.hasCredential()) {
            return@withContext null
        }
        try {
            val response = CallGoogleApi(request, this@Gapi).executeRequest()
            // Gson gets only the class, so generic type arguments of T are not kept here, unlike
            // batchRequest's TypeToken.
            Gson().fromJson(response, T::class.java)
        } catch (e: Throwable) {
            // Any failure, from the request or from parsing, yields null just like a missing
            // login, so callers cannot tell these cases apart.
            null
        }
    }

    suspend inline fun <reified T> batchRequest(requests: List<GapiRequest>): T? = withContext(Dispatchers.Default) {
        this@Gapi.signInJob?.join() // -- if the signInJob is not null we can try to join it to finish the login.
        if (this@Gapi.signInJob == null || this@Gapi.signInJob?.isCompleted == false || !this@Gapi.hasCredential()) {
            return@withContext null
        }
        try {
            val response = BatchRequest(requests, this@Gapi).start()
            if (response != null) {
                // Because T is reified, the anonymous TypeToken keeps the full generic type, for
                // example a List of a model class.
                Gson().fromJson<T>(response, object : TypeToken<T>() {}.type)
            } else null
        } catch (e: Throwable) {
            null
        }
    }

    fun setUserIdForInstance(userId: String) {
        this.userId = userId
    }

    fun buildGmailService(isUpload: Boolean = false): Gmail {
        // Each call builds a new transport and Gmail client around the current mCredential.
        val transport = NetHttpTransport.Builder().build()
        val jsonFactory = JacksonFactory.getDefaultInstance()

        val gmail = Gmail.Builder(transport, jsonFactory, mCredential)
                .setApplicationName("Gmail API Usage")
                .setRootUrl(System.getProperty("teltador.gmail.url", "https://content.googleapis.com/") + if (isUpload) "upload/" else "")
                .setServicePath("gmail/v1/users/")
                .build()

        return gmail
    }

    fun buildGoogleApiClient(context: Context, loginRequest: LoginRequest) {
        // Signs out any previous client before it is replaced, so the options built below take
        // effect for a fresh session.
        this@Gapi.mGoogleSignInClient?.signOut()

        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        builder.requestEmail().requestProfile()

        if (loginRequest.accountName.isNotEmpty()) builder.setAccountName(loginRequest.accountName)
        // Scopes come as one space-separated string; "a b" requests two scopes, a and b.
        if (loginRequest.scopes.isNotEmpty()) loginRequest.scopes.split(" ").forEach { builder.requestScopes(Scope(it)) }

        val webClientId = loginRequest.webClientId
        if (webClientId.isNotEmpty()) {
            builder.requestIdToken(webClientId)
            // The server auth code is only requested together with an ID token for the same web
            // client id, and refresh-token forcing is off.
            if (loginRequest.offline) builder.requestServerAuthCode(webClientId, false)
        }

        val gso = builder.build()

        mGoogleSignInClient = GoogleSignIn.getClient(context, gso)
    }

    suspend fun setCredential(account: GoogleSignInAccount, context: Context) = withContext(Dispatchers.Default) {
        // If the sign-in account carries no Account object, mCredential keeps its previous value.
        account.account?.run {
            // The credential is always limited to the full Gmail scope, whatever scopes the
            // sign-in requested.
            val credential = GoogleAccountCredential.usingOAuth2(context, listOf("https://mail.google.com/"))
            credential.backOff = ExponentialBackOff()
            credential.selectedAccount = this
            mCredential = credential
        }
    }

    /********************
     * Utils
     ********************/
    fun userIsConnected(user: User?): Boolean = userIsConnected(user?.email)
    fun userIsConnected(userId: String?): Boolean {
        // A null userId, a missing credential or a missing selected account all give false.
        return userId?.run { this@Gapi.mCredential?.selectedAccount?.name == this } ?: false
    }

    fun getUserId() : String? {
        // Falls back to the credential's account name while no userId has been set explicitly.
        if (userId == null && mCredential?.selectedAccount != null) {
            return mCredential?.selectedAccount?.name
        }
        return userId
    }
}
