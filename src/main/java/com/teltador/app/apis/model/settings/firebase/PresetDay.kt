package com.teltador.app.apis.model.settings.firebase

class PresetDay(
	val hours: Int,

	val minutes: Int
) {
	override fun equals(other: Any?): Boolean {
		return other is PresetDay && this.hashCode() == other.hashCode()
	}

	override fun hashCode(): Int {
		// Sum of both fields, so 9 hours 30 minutes gives 39, which equals compares.
		return hours + minutes
	}
}
