// Stands in for the sign-in screen of Google Play services (SignInHubActivity), which is absent
// here: it signs in, without showing anything, the account the options name or else the one the
// system property `teltador.signin.account` names (default user@teltador.test); an empty
// property means the user cancelled. The result carries the e-mail and, when asked for, the
// server auth code `code:<email>`. Under Robolectric a run answers a recorded sign-in intent by
// building this activity with it and passing its result back.
package com.google.android.gms.auth.api.signin.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes

class SignInHubActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val email = intent.getStringExtra(EXTRA_ACCOUNT_NAME).orEmpty()
            .ifEmpty { System.getProperty(ACCOUNT_PROPERTY, DEFAULT_ACCOUNT)!!.trim() }
        if (email.isEmpty()) {
            setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED))
        } else {
            GoogleSignIn.grant(this, email)
            val result = Intent().putExtra(EXTRA_ACCOUNT, email)
            if (intent.getBooleanExtra(EXTRA_SERVER_AUTH_CODE_REQUESTED, false)) {
                result.putExtra(EXTRA_SERVER_AUTH_CODE, GoogleSignIn.serverAuthCode(email))
            }
            setResult(RESULT_OK, result)
        }
        finish()
    }

    companion object {
        const val ACCOUNT_PROPERTY = "teltador.signin.account"
        const val DEFAULT_ACCOUNT = "user@teltador.test"
        internal const val EXTRA_ACCOUNT_NAME = "accountName"
        internal const val EXTRA_SERVER_AUTH_CODE_REQUESTED = "serverAuthCodeRequested"
        internal const val EXTRA_ACCOUNT = "googleSignInAccount"
        internal const val EXTRA_SERVER_AUTH_CODE = "serverAuthCode"
        internal const val EXTRA_STATUS = "googleSignInStatus"
    }
}
