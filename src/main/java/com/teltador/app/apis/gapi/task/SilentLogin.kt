/*
 * Signs a known user in again without UI by running Google's silent sign-in and handing the result
 * to the shared SignIn result handling. The constructor sets the request's account name from the
 * user's email before any client call is made.
 */
package com.teltador.app.apis.gapi.task

import android.content.Context
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.user.User
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class SilentLogin(gapiInstance: Gapi, private val user: User, private val initTheFullApp: Boolean = true, private val retryCount: Int) : SignIn(gapiInstance) {
    init {
        // Trimmed so surrounding whitespace in the stored email does not reach the account name.
        loginRequest.accountName = user.email.trim()
    }

    override suspend fun handleNewGoogleApiClient(client: GoogleSignInClient, context: Context) = withContext(Dispatchers.IO) {
        // suspendCancellableCoroutine turns the Play Services Task callback into a suspend call.
        // The finished Task, whether it succeeded or failed, is passed on with the retry count.
        handleSignInResult(
            gapiInstance,
            context, suspendCancellableCoroutine<Task<GoogleSignInAccount>> { cont ->
                client.silentSignIn().continueWith {
                    cont.resume(it)
                }
            }, user, initTheFullApp, retryCount
        )
    }
}
