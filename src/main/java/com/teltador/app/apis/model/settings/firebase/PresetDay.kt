package com.teltador.app.apis.model.settings.firebase

class PresetDay(
	val hours: Int,

	val minutes: Int
) {
	override fun equals(other: Any?): Boolean {
		return other is PresetDay && this.hours == other.hours && this.minutes == other.minutes
	}

	override fun hashCode(): Int {
		// Sum of both fields, so 9 hours 30 minutes gives 39.
		return hours + minutes
	}
}
