/*
 * Holds receipt settings read from Firebase; fillDefaultIfNull fills missing fields, and
 * checkIfWasStringBoolean hands the enabled flag its dotted key on the default dispatcher.
 */
package com.teltador.app.apis.model.settings.firebase

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class Receipts(
        var forall: Boolean?,
        var enabled: FirebaseBoolean?,
        var notification: Int?) {
    /**
     * Only null fields change, so a stored false or 0 survives; afterwards none of the three
     * fields is null.
     */
    fun fillDefaultIfNull() {
        if (forall == null) {
            forall = true
        }
        if (enabled == null) {
            enabled = FirebaseBoolean(true)
        }
        if (notification == null) {
            notification = 1
        }
    }

    /**
     * Yields null when enabled is null.
     */
    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        enabled?.updateIfWasString("receipts.enabled")
    }

    // Equality compares the summed field hashes.
    override fun equals(other: Any?): Boolean {
        return other is Receipts && hashCode() == other.hashCode()
    }

    override fun hashCode(): Int {
        return (forall?.hashCode() ?: 0) + (enabled?.hashCode() ?: 0) + (notification?.hashCode() ?: 0)
    }
}
