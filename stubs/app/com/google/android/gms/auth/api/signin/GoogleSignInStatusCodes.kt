// Stands in for GoogleSignInStatusCodes of Google sign-in (play-services-auth).
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.CommonStatusCodes

class GoogleSignInStatusCodes private constructor() : CommonStatusCodes() {
    companion object {
        const val SIGN_IN_FAILED = 12500
        const val SIGN_IN_CANCELLED = 12501
        const val SIGN_IN_CURRENTLY_IN_PROGRESS = 12502
    }
}
