// Stands in for GoogleSignInClient of Google sign-in (play-services-auth): the sign-in intent
// opens SignInHubActivity; a silent sign-in answers for an account signed in before (granted),
// the one the options name or else the default one; sign-out forgets the default account.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInClient internal constructor(
    private val context: Context,
    private val options: GoogleSignInOptions
) {
    val signInIntent: Intent
        get() = Intent(context, SignInHubActivity::class.java)
            .putExtra(SignInHubActivity.EXTRA_ACCOUNT_NAME, options.accountName)
            .putExtra(SignInHubActivity.EXTRA_SERVER_AUTH_CODE_REQUESTED, options.serverClientId != null)

    fun silentSignIn(): Task<GoogleSignInAccount> {
        val email = options.accountName ?: GoogleSignIn.defaultAccount(context)
        return if (email != null && GoogleSignIn.isGranted(context, email)) {
            Tasks.forResult(GoogleSignInAccount(email, options.serverClientId?.let { GoogleSignIn.serverAuthCode(email) }))
        } else {
            Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        }
    }

    fun signOut(): Task<Void> {
        GoogleSignIn.clearDefault(context)
        return Tasks.forResult(null)
    }
}
