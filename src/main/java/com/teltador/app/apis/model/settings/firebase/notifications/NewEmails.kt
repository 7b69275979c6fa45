/*
 * Applies the same pattern to the new-emails notification. enabled defaults to true only when
 * null. checkIfWasStringBoolean runs on the Default dispatcher and passes the flag to
 * updateIfWasString under "notifications.newEmails.enabled".
 */
package com.teltador.app.apis.model.settings.firebase.notifications

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NewEmails(var enabled: FirebaseBoolean?) {
    /**
     * Fills properties left null after deserialization with their default values.
     */
    fun fillDefaultIfNull() {
        if (enabled == null) enabled = FirebaseBoolean(true)
    }

    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        // A null flag makes the safe call skip, so the coroutine yields null.
        enabled?.updateIfWasString("notifications.newEmails.enabled")
    }

    override fun equals(other: Any?): Boolean =
        if (other is NewEmails) hashCode() == other.hashCode()
        else false

    override fun hashCode() = enabled?.hashCode() ?: 0
}
