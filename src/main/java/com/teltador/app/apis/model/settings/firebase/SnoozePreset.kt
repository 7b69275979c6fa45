/*
 * Groups three PresetDay values, compares them field by field and keeps one shared default for
 * Snooze.
 */
package com.teltador.app.apis.model.settings.firebase

data class SnoozePreset(
        val morning: PresetDay,
        val afternoon: PresetDay,
        val evening: PresetDay) {

    // Equality compares each field in place.
    override fun equals(other: Any?): Boolean {
        return other is SnoozePreset && morning == other.morning &&
                afternoon == other.afternoon && evening == other.evening
    }

    /**
     * Equals 961*morning + 31*afternoon + evening, with Int overflow wrapping.
     */
    override fun hashCode(): Int {
        // Combines the three PresetDay hashes in field order.
        return 31 * (31 * morning.hashCode() + afternoon.hashCode()) + evening.hashCode()
    }

    companion object {
        /**
         * A single instance, so every Snooze filled by fillDefaultIfNull refers to this same
         * object.
         */
        val defaultSnoozePreset = SnoozePreset(
                PresetDay(8, 0),
                PresetDay(12, 0),
                PresetDay(18, 0))
    }
}
