/*
 * Holds the tracker settings, where any field may arrive null after deserialization.
 * fillDefaultIfNull replaces only the null fields and leaves set values untouched.
 * checkIfWasStringBoolean passes the enabled flag to updateIfWasString on the Default dispatcher.
 */
package com.teltador.app.apis.model.settings.firebase

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class Trackers(
    var enabled: FirebaseBoolean?,
    var whitelist: List<String>?,
    var notification: Int?
) {
    /**
     * Fills properties left null after deserialization with their default values.
     */
    fun fillDefaultIfNull() {
        if (enabled == null) enabled = FirebaseBoolean(true)
        if (whitelist == null) whitelist = listOf()
        // A notification of 1 is the default; other values are kept only when the data supplied
        // them.
        if (notification == null) notification = 1
    }

    suspend fun checkIfWasStringBoolean() =
        withContext(Dispatchers.Default) {
            // If enabled is still null because fillDefaultIfNull has not run, the safe call is
            // skipped and the coroutine returns null.
            enabled?.updateIfWasString("trackers.enabled")
        }

    override fun equals(other: Any?): Boolean =
        if (other is Trackers) hashCode() == other.hashCode()
        else false

    override fun hashCode() =
        (enabled?.hashCode() ?: 0) + (whitelist?.hashCode() ?: 0) + (notification?.hashCode() ?: 0)
}
