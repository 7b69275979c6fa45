// Stands in for GoogleAuthException of Google Play services auth (play-services-auth).
package com.google.android.gms.auth

open class GoogleAuthException(message: String?) : Exception(message)
