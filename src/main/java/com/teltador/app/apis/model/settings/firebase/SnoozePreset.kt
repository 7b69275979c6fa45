package com.teltador.app.apis.model.settings.firebase

data class SnoozePreset(
        val morning: PresetDay,
        val afternoon: PresetDay,
        val evening: PresetDay) {

    // Equality compares the summed field hashes.
    override fun equals(other: Any?): Boolean {
        return other is SnoozePreset && hashCode() == other.hashCode()
    }

    override fun hashCode(): Int {
        // equals compares this sum of the three PresetDay hashes.
        return morning.hashCode() + afternoon.hashCode() + evening.hashCode()
    }

    companion object {
        /**
         * Created once and shared by every Snooze that falls back to the default.
         */
        val defaultSnoozePreset = SnoozePreset(
                PresetDay(8, 0),
                PresetDay(12, 0),
                PresetDay(18, 0))
    }
}
