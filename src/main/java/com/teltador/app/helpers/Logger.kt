/*
 * Wraps Firebase Crashlytics behind static calls. Error adds a tag-prefixed breadcrumb through
 * addLogs and, when a throwable is given, records it as a non-fatal exception.
 */
package com.teltador.app.helpers

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

class Logger {

    companion object {

        private fun addLogs(log: String) {
            try {
                // If the Crashlytics call throws, the failure goes to Logcat and the breadcrumb is
                // dropped, so the caller does not crash.
                FirebaseCrashlytics.getInstance().log(log)
            } catch (e: Throwable) {
                Log.e("[Logger]", "Exception: ${e.localizedMessage}", e)
            }
        }

        // Only errors are forwarded to Crashlytics; the other levels are no-ops.
        fun info(tag: String, message: String) {
        }

        fun debug(message: String, vararg params: Any?) {
        }

        fun warn(tag: String, message: String, throwable: Throwable? = null) {
        }

        fun error(tag: String, message: String, throwable: Throwable? = null) {
            addLogs("$tag $message")
            throwable?.let {
                FirebaseCrashlytics.getInstance().recordException(it)
            }
        }
    }
}
