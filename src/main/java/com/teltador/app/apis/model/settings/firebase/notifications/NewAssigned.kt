/*
 * Holds the enabled flag for the new-assigned notification, which may be null after
 * deserialization. Calling fillDefaultIfNull first sets it to true when absent, so
 * checkIfWasStringBoolean then reaches updateIfWasString instead of skipping a null flag.
 */
package com.teltador.app.apis.model.settings.firebase.notifications

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NewAssigned(var enabled: FirebaseBoolean?) {

    /**
     * Fills properties left null after deserialization with their default values.
     */
    fun fillDefaultIfNull() {
        if (enabled == null) enabled = FirebaseBoolean(true)
    }

    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        // The dotted path names this flag for updateIfWasString.
        enabled?.updateIfWasString("notifications.newAssigned.enabled")
    }

    override fun equals(other: Any?): Boolean =
        if (other is NewAssigned) hashCode() == other.hashCode()
        else false

    override fun hashCode() = enabled?.hashCode() ?: 0
}
