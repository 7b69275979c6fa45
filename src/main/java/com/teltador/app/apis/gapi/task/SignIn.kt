/*
 * Drives Google sign-in and turns its result into the app's signed-in state. start builds the
 * client through the shared Gapi instance and, if one exists, opens the sign-in screen from an
 * Activity. The activity result comes back through the companion's handleSignInResult, which
 * processes the account task in a global coroutine kept in Gapi.instance.signInJob. The suspend
 * overload either refreshes an existing User or, on a first sign-in, exchanges the server auth
 * code for a token and starts the full app sign-in. Failures are sorted by status code into
 * sign-out, cancel handling, a toast, a log entry or a limited silent retry.
 */
package com.teltador.app.apis.gapi.task

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.teltador.app.R
import com.teltador.app.apis.api.TeltadorSignIn
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.LoginRequest
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.UserRepository
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * handleNewGoogleApiClient is open and protected, so a subclass can change what happens with the
 * built client while start keeps the build step.
 */
open class SignIn(
    protected val gapiInstance: Gapi
) {
    /**
     * Passed to buildGoogleApiClient in start; the second argument holds all requested scopes as
     * one space-separated string.
     */
    protected val loginRequest = LoginRequest(
        "",
        "profile https://www.googleapis.com/auth/calendar https://www.googleapis.com/auth/gmail.settings.basic https://mail.google.com/",
        "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com",
        true,
        "select_account",
    )

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below loginRequest or it would touch an uninitialised property.
     */
    init {
        loginRequest.accountName = ""
    }

    suspend fun start(context: Context) = withContext(Dispatchers.IO) {
        gapiInstance.buildGoogleApiClient(context, loginRequest)
        // If building left no client, start returns without opening any sign-in screen.
        val client = gapiInstance.mGoogleSignInClient ?: return@withContext
        handleNewGoogleApiClient(client, context)
    }

    protected open suspend fun handleNewGoogleApiClient(client: GoogleSignInClient, context: Context) {
        // Only an Activity can start the intent; with any other Context nothing happens and no
        // error is raised.
        withContext(Dispatchers.IO) {
            // The result comes back through handleSignInResult with request code RC_GOOGLE_PLUS_LOGIN
            (context as? Activity)?.startActivityForResult(client.signInIntent, Gapi.RC_GOOGLE_PLUS_LOGIN)
        }
    }

    companion object {
        private const val TAG = "[SignIn]"

        /**
         * Meant to be called with an activity result. Any other request code is ignored. The call
         * returns at once, and the work runs in the launched job.
         */
        fun handleSignInResult(
            context: Context,
            requestCode: Int,
            intent: Intent
        ) {
            if (requestCode == Gapi.RC_GOOGLE_PLUS_LOGIN) {
                // The old job is captured before the field is replaced, so the new coroutine can
                // cancel it and wait for it to finish. As a result, two results are never handled
                // at the same time.
                val oldJob = Gapi.instance.signInJob
                Gapi.instance.signInJob = GlobalScope.launch(Dispatchers.Default) {
                    oldJob?.cancelAndJoin()
                    val task = GoogleSignIn.getSignedInAccountFromIntent(intent)
                    handleSignInResult(Gapi.instance, context, task)
                }
            }
        }

        /**
         * A non-null user means a session already exists and only its info and credential are
         * refreshed. A null user means a first sign-in.
         */
        suspend fun handleSignInResult(
            gapiInstance: Gapi,
            context: Context,
            completedTask: Task<GoogleSignInAccount>,
            user: User? = null,
            initTheFullApp: Boolean = true,
            retryCount: Int = 1
        ) = withContext(Dispatchers.Default) {
            try {
                // getResult throws ApiException when the task failed, which sends control to the
                // status-code handling below. A null account ends the call quietly.
                val account = completedTask.getResult(ApiException::class.java) ?: return@withContext
                val serverAuthCode = account.serverAuthCode
                // Lowercasing with Locale.ROOT gives the same id whatever the device locale is.
                val userId = account.email?.toLowerCase(Locale.ROOT)

                // If either the auth code or the email is missing, nothing is saved and no error
                // is raised.
                if (serverAuthCode != null && userId != null) {
                    if (user != null) {
                        //Already logged in, just refresh the user info and credential
                        account.displayName?.let { user.displayName = it }
                        account.photoUrl?.let { user.imageUrl = it.toString() }
                        account.familyName?.let { user.lastName = it }
                        account.givenName?.let { user.firstName = it }
                        UserRepository.instance.updateUserInfo(user)
                        saveUserCredential(gapiInstance, context, account, userId)
                    } else {
                        //It is a first log in
                        val token = UserRepository.instance.teltadorSignIn(serverAuthCode) ?: return@withContext
                        saveUserCredential(gapiInstance, context, account, userId)
                        // The credential is saved whether or not initTheFullApp is set.
                        if (initTheFullApp) {
                            TeltadorSignIn.instance.fullSignIn(
                                User(
                                    email = userId,
                                    displayName = account.displayName ?: "",
                                    imageUrl = account.photoUrl?.toString() ?: "",
                                    firebaseToken = token.firebaseToken,
                                    accessToken = token.accessToken,
                                    refreshToken = token.refreshToken,
                                    expires = token.expires,
                                    firstName = account.givenName,
                                    lastName = account.familyName,
                                    created = token.created
                                )
                            )
                        }
                    }
                }
            } catch (e: ApiException) {
                when (e.statusCode) {
                    CommonStatusCodes.SIGN_IN_REQUIRED -> {
                        gapiInstance.signOut()
                    }
                    CommonStatusCodes.CANCELED -> Gapi.signInHaveBeenCanceled()
                    // Both codes trigger a retry, but only a network error without an existing
                    // user shows the toast.
                    CommonStatusCodes.NETWORK_ERROR, CommonStatusCodes.INTERNAL_ERROR -> {
                        if (user == null && e.statusCode == CommonStatusCodes.NETWORK_ERROR) {
                            withContext(Dispatchers.Main) {
                                Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
                            }
                        }
                        // A retry only happens for an existing user. On a first sign-in, the toast
                        // is the only reaction.
                        retrySilentLogin(context, user, initTheFullApp, retryCount)
                    }
                    GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> Gapi.signInHaveBeenCanceled()
                    GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS -> Logger.warn(
                        TAG,
                        "[:handleSignInResult] SIGN_IN_CURRENTLY_IN_PROGRESS: ${e.localizedMessage}",
                        e
                    )
                    GoogleSignInStatusCodes.SIGN_IN_FAILED -> {
                        Logger.warn(TAG, "[:handleSignInResult] Exception: ${e.localizedMessage}", e)
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, R.string.unable_to_connect, Toast.LENGTH_LONG).show()
                        }
                    }
                    else -> Logger.error(TAG, "[:handleSignInResult] Exception: ${e.localizedMessage}", e)
                }
            }
        }

        /**
         * Sets the credential first, then the user id, using the lowercased email.
         */
        internal suspend fun saveUserCredential(
            gapiInstance: Gapi,
            context: Context,
            account: GoogleSignInAccount,
            email: String
        ) = withContext(Dispatchers.Default) {
            gapiInstance.setCredential(account, context)
            gapiInstance.setUserIdForInstance(email)
        }

        internal suspend fun retrySilentLogin(
            context: Context,
            user: User?,
            initTheFullApp: Boolean,
            retryCount: Int
        ) = withContext(Dispatchers.Default) {
            // Each retry passes one less. Starting from the default 1, silentLogin gets 0. If that
            // value reaches this check again, it stops there.
            if (user != null && retryCount > 0) {
                Gapi.silentLogin(user, context, initTheFullApp, retryCount - 1)
            }
        }
    }
}
