/*
 * Wraps one nullable enabled flag with no default filling; checkIfWasStringBoolean runs its check
 * on the default dispatcher and yields null when the flag is absent.
 */
package com.teltador.app.apis.model.settings.firebase

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class SmtpTracking(
        var enabled: FirebaseBoolean?) {

    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        enabled?.updateIfWasString("smtpTracking.enabled")
    }

    // Equality compares the field hashes.
    override fun equals(other: Any?): Boolean {
        return other is SmtpTracking && hashCode() == other.hashCode()
    }

    override fun hashCode(): Int {
        // A null flag hashes to 0.
        return enabled?.hashCode() ?: 0
    }
}
