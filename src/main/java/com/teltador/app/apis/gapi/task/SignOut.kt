/*
 * Signs the current user out by removing the push registration token, logging out on the backend,
 * signing out of Google and Firebase, and deleting the stored user once Google sign-out succeeds.
 * Nothing happens when the Gapi has no user id.
 */
package com.teltador.app.apis.gapi.task

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.NotificationRepository
import com.teltador.app.repository.UserRepository
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignOut(private val gapiInstance: Gapi) {
    /**
     * Captured once at construction, so later changes to the Gapi's user id do not affect this
     * sign-out.
     */
    val userEmail = gapiInstance.userId

    suspend fun start() = withContext(Dispatchers.IO) {
        if (userEmail == null) {
            return@withContext
        } else if (gapiInstance.mGoogleSignInClient == null) {
            // Without a Google sign-in client the coroutine is cancelled, so start() ends with a
            // CancellationException.
            cancel()
        }

        NotificationRepository.instance.deleteRegistrationToken(userEmail)

        // The backend logout takes the user's refresh token; without one it is skipped.
        UserRepository.instance.getByEmail(userEmail)?.refreshToken?.let { UserRepository.instance.logoutUser(it) }

        // Local user data is removed only once the Google sign-out succeeded
        gapiInstance.mGoogleSignInClient?.signOut()?.continueWith {
            if (it.isSuccessful) {
                // The Task callback is not a coroutine, so the local deletion is launched
                // separately and start() does not wait for it.
                GlobalScope.launch(Dispatchers.Default) {
                    UserRepository.instance.deleteUser(userEmail)
                }
            }
        }

        // Firebase sign-out runs right after the Google sign-out is requested, without waiting for
        // it to finish.
        FirebaseAuth.getInstance().signOut()
    }
}
