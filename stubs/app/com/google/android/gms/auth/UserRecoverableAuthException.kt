// Stands in for UserRecoverableAuthException of Google Play services auth (play-services-auth).
package com.google.android.gms.auth

import android.content.Intent

open class UserRecoverableAuthException(message: String?, private val intent: Intent?) : GoogleAuthException(message) {
    fun getIntent(): Intent? = intent?.let { Intent(it) }
}
