/*
 * Signs a user in by launching a background job that replaces any sign-in still running. The job
 * stores a new user or refreshes the saved credential, makes the user current, hands the token and
 * email to the shared Teltador instance, then fetches details, plans, settings and team members.
 * It then refreshes registration tokens, tags crash reports and signs into Firebase. fullSignIn
 * returns once the job is launched, not when it completes.
 */
package com.teltador.app.apis.api

import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.Md5
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.NotificationRepository
import com.teltador.app.repository.PlanRepository
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.TeamMemberRepository
import com.teltador.app.repository.UserRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TeltadorSignIn {
    companion object {
        private const val TAG = "[TeltadorSignIn]"
        /**
         * A single shared instance, created on first access.
         */
        val instance by lazy { TeltadorSignIn() }
    }

    suspend fun fullSignIn(user: User) {
        withContext(Dispatchers.Default) {
            // The previous job is read before it is overwritten, so the new job still holds a
            // handle to cancel it.
            val signInJob = Teltador.instance.signInJob
            Teltador.instance.signInJob = GlobalScope.launch(Dispatchers.Default) {
                // Cancel any sign-in still running before starting this one
                signInJob?.cancel()
                val persisted = UserRepository.instance.getByEmail(user.email)
                if (persisted == null) {
                    user.save()
                } else {
                    // A null result leaves the stored credential as it was.
                    val teltadorCredential = user.refreshTeltadorToken()
                    teltadorCredential?.let {
                        UserRepository.instance.updateUserCredential(it)
                    }
                }
                CurrentUserRepository.instance.setCurrentUser(user)
                Teltador.instance.accessToken = user.accessToken
                Teltador.instance.userEmail = user.email
                UserRepository.instance.fetchUserDetail(false)
                PlanRepository.instance.fetchPlans(false)
                SettingsRepository.instance.fetchSettings(false)
                TeamMemberRepository.instance.fetchTeamMembers()
                NotificationRepository.instance.refreshRegistrationTokenForAllUser()
                setCrashlyticsUserInfo(user)
                user.firebaseToken?.let {
                    // Runs only when a Firebase token is present; a failure is just logged and
                    // does not undo the sign-in.
                    FirebaseAuth.getInstance().signInWithCustomToken(it).addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Logger.error(
                                TAG,
                                "[:fullSignIn.signInWithCustomToken] Exception: ${task.exception?.localizedMessage}",
                                task.exception
                            )
                        }
                    }
                }
            }
        }
    }

    internal fun setCrashlyticsUserInfo(user: User) {
        // The id is derived by Md5.encryption from the email rather than being the raw email; a
        // null result leaves the id unset.
        Md5.encryption(user.email)?.let {
            FirebaseCrashlytics.getInstance().setUserId(it)
        }
    }
}
