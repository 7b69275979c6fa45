// Stands in for GoogleSignIn of Google sign-in (play-services-auth); the Play services app it
// talks to is absent here. Its part is played by SignInHubActivity, which signs in the account
// whose e-mail the system property `teltador.signin.account` names (default user@teltador.test)
// and records it, as Play services does, as granted to the app and as its default account.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    private const val STORE = "com.google.android.gms.signin"
    private const val GRANTED = "granted"
    private const val DEFAULT = "default"

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient(context.applicationContext ?: context, options)

    /** Reads back the account a sign-in intent's result carries, or the status it failed with. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(SignInHubActivity.EXTRA_ACCOUNT)
        return when {
            data == null -> Tasks.forException(ApiException(Status.RESULT_INTERNAL_ERROR))
            email == null -> Tasks.forException(
                ApiException(Status(data.getIntExtra(SignInHubActivity.EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
            )
            else -> Tasks.forResult(GoogleSignInAccount(email, data.getStringExtra(SignInHubActivity.EXTRA_SERVER_AUTH_CODE)))
        }
    }

    private fun store(context: Context) = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    internal fun grant(context: Context, email: String) {
        val granted = store(context).getStringSet(GRANTED, emptySet())!! + email
        store(context).edit().putStringSet(GRANTED, granted).putString(DEFAULT, email).apply()
    }

    internal fun isGranted(context: Context, email: String) =
        store(context).getStringSet(GRANTED, emptySet())!!.any { it.equals(email, ignoreCase = true) }

    internal fun defaultAccount(context: Context): String? = store(context).getString(DEFAULT, null)

    /** Signing out forgets the default account; the grant stays, as only revoking access ends it. */
    internal fun clearDefault(context: Context) {
        store(context).edit().remove(DEFAULT).apply()
    }

    internal fun serverAuthCode(email: String) = "code:$email"
}
