package com.teltador.app.apis.model.settings.firebase

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class Snooze(
        var enabled: FirebaseBoolean?,
        var ifnoreply: FirebaseBoolean?,
        var preset: SnoozePreset?) {
    /**
     * Both flags default to false here; preset takes the single shared defaultSnoozePreset
     * instance.
     */
    fun fillDefaultIfNull() {
        if (enabled == null) {
            enabled = FirebaseBoolean(false)
        }
        if (ifnoreply == null) {
            ifnoreply = FirebaseBoolean(false)
        }
        if (preset == null) {
            preset = SnoozePreset.defaultSnoozePreset
        }
    }

    /**
     * Only enabled is updated; ifnoreply is left as it is. Runs on the Default dispatcher.
     */
    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        enabled?.updateIfWasString("snooze.enabled")
    }

    // Equality compares the summed field hashes.
    override fun equals(other: Any?): Boolean {
        return other is Snooze && hashCode() == other.hashCode()
    }

    override fun hashCode(): Int {
        // Nulls count as 0; equals compares this sum.
        return (enabled?.hashCode() ?: 0) + (ifnoreply?.hashCode() ?: 0) + (preset?.hashCode() ?: 0)
    }
}
