/*
 * Holds snooze settings: fillDefaultIfNull turns both flags off and sets the preset to the shared
 * default, and equality compares the fields themselves rather than their hashes.
 */
package com.teltador.app.apis.model.settings.firebase

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class Snooze(
        var enabled: FirebaseBoolean?,
        var ifnoreply: FirebaseBoolean?,
        var preset: SnoozePreset?) {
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
     * Only enabled goes through the string check; the call yields null when enabled is null.
     */
    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        enabled?.updateIfWasString("snooze.enabled")
    }

    // Equality compares each field.
    override fun equals(other: Any?): Boolean {
        return other is Snooze && enabled == other.enabled && ifnoreply == other.ifnoreply && preset == other.preset
    }

    /**
     * For field hashes 1, 2 and 3 the result is (1*31+2)*31+3 = 1026, and all-null fields give 0.
     */
    override fun hashCode(): Int {
        // Nulls count as 0; the fields are combined in order.
        return ((enabled?.hashCode() ?: 0) * 31 + (ifnoreply?.hashCode() ?: 0)) * 31 + (preset?.hashCode() ?: 0)
    }
}
