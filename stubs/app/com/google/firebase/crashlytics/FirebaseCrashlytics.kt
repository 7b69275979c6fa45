// Stands in for FirebaseCrashlytics (firebase-crashlytics), which is not served here: the user
// id, log lines and recorded exceptions go to the device log instead of a crash report.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun setUserId(identifier: String) {
        Log.i(TAG, "user id: $identifier")
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "non-fatal: ${throwable.localizedMessage}", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val crashlytics = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = crashlytics
    }
}
