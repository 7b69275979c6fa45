// Stands in for GoogleSignInOptions of Google sign-in (play-services-auth): keeps what the
// stand-in acts on (the account name, and the server client id that asks for a server auth
// code); the e-mail, profile, id token and scopes are always granted here.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor(
    internal val accountName: String?,
    internal val serverClientId: String?
) {
    class Builder(options: GoogleSignInOptions) {
        private var accountName = options.accountName
        private var serverClientId = options.serverClientId

        fun requestEmail(): Builder = this

        fun requestProfile(): Builder = this

        fun requestScopes(scope: Scope, vararg scopes: Scope): Builder = this

        fun requestIdToken(serverClientId: String): Builder = this

        fun requestServerAuthCode(serverClientId: String, forceCodeForRefreshToken: Boolean): Builder {
            this.serverClientId = serverClientId
            return this
        }

        fun setAccountName(accountName: String): Builder {
            this.accountName = accountName
            return this
        }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(accountName, serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, null)
    }
}
