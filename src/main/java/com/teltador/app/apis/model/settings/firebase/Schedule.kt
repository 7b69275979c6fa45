/*
 * Holds schedule settings with nullable fields that fillDefaultIfNull completes; the enabled flag
 * is checked on the default dispatcher under its dotted key.
 */
package com.teltador.app.apis.model.settings.firebase

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class Schedule(
        var enabled: FirebaseBoolean?,
        var preset: List<String>?) {
    fun fillDefaultIfNull() {
        if (enabled == null) {
            enabled = FirebaseBoolean(true)
        }
        // Each call builds a fresh three-item list, and an existing list, even an empty one, is
        // kept.
        if (preset == null) {
            preset = listOf("in 1 hour", "in 2 hours", "in 4 hours")
        }
    }

    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        enabled?.updateIfWasString("schedule.enabled")
    }

    // Equality compares the summed field hashes.
    override fun equals(other: Any?): Boolean {
        return other is Schedule && hashCode() == other.hashCode()
    }

    override fun hashCode(): Int {
        return (enabled?.hashCode() ?: 0) + (preset?.hashCode() ?: 0)
    }
}
