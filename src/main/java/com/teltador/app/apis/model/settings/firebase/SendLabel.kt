/*
 * Wraps a single non-null enabled flag, so unlike the other settings here it needs no defaults and
 * calls updateIfWasString directly on the default dispatcher; equality and hashing reduce to that
 * flag's hash.
 */
package com.teltador.app.apis.model.settings.firebase

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class SendLabel(
        val enabled: FirebaseBoolean) {
    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        enabled.updateIfWasString("sendLabel.enabled")
    }

    // Equality compares the field hashes.
    override fun equals(other: Any?): Boolean {
        return other is SendLabel && hashCode() == other.hashCode()
    }

    override fun hashCode(): Int {
        return enabled.hashCode()
    }
}
