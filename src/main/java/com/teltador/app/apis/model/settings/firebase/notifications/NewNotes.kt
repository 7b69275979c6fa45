/*
 * Holds the new-notes notification flag. fillDefaultIfNull turns a missing value into true and
 * keeps any existing one. checkIfWasStringBoolean, on the Default dispatcher, forwards the flag to
 * updateIfWasString.
 */
package com.teltador.app.apis.model.settings.firebase.notifications

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NewNotes(var enabled: FirebaseBoolean?) {
    /**
     * Fills properties left null after deserialization with their default values.
     */
    fun fillDefaultIfNull() {
        if (enabled == null) enabled = FirebaseBoolean(true)
    }

    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        // This runs only when enabled is non-null; otherwise it returns null.
        enabled?.updateIfWasString("notifications.newNotes.enabled")
    }

    override fun equals(other: Any?): Boolean =
        if (other is NewNotes) hashCode() == other.hashCode()
        else false

    override fun hashCode() = enabled?.hashCode() ?: 0
}
