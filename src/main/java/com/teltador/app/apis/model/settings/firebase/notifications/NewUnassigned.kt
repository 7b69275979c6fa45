/*
 * Holds the new-unassigned notification flag, which may be null when first read. Running
 * fillDefaultIfNull before checkIfWasStringBoolean guarantees a flag, true by default, so the
 * check always calls updateIfWasString.
 */
package com.teltador.app.apis.model.settings.firebase.notifications

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NewUnassigned(var enabled: FirebaseBoolean?) {
    /**
     * Fills properties left null after deserialization with their default values.
     */
    fun fillDefaultIfNull() {
        if (enabled == null) enabled = FirebaseBoolean(true)
    }

    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        // Off the calling thread, this passes the setting's dotted path to updateIfWasString.
        enabled?.updateIfWasString("notifications.newUnassigned.enabled")
    }

    override fun equals(other: Any?): Boolean =
        if (other is NewUnassigned) hashCode() == other.hashCode()
        else false

    override fun hashCode() = enabled?.hashCode() ?: 0
}
