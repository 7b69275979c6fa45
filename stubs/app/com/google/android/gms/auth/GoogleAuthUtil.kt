// Stands in for GoogleAuthUtil of Google Play services auth (play-services-auth), as
// GoogleAccountCredential (google-api-client-android) calls it: the access token of an account
// is `token:<email>`, the one the Gmail replacement accepts.
package com.google.android.gms.auth

import android.content.Context

object GoogleAuthUtil {
    @JvmStatic
    fun getToken(context: Context, accountName: String, scope: String): String = "token:$accountName"

    /** No token is cached here, so there is nothing to clear. */
    @JvmStatic
    fun clearToken(context: Context, token: String) {}
}
