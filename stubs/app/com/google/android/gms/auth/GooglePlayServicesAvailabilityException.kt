// Stands in for GooglePlayServicesAvailabilityException of Google Play services auth
// (play-services-auth); GoogleAccountCredential names it in its handlers.
package com.google.android.gms.auth

import android.content.Intent

class GooglePlayServicesAvailabilityException(
    val connectionStatusCode: Int,
    message: String?,
    intent: Intent?
) : UserRecoverableAuthException(message, intent)
