/*
 * Holds the flag for the assignEmail setting. checkIfWasStringBoolean passes the key
 * assignEmail.enabled to the flag's updateIfWasString on Dispatchers.Default.
 */
package com.teltador.app.apis.model.settings.firebase

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class AssignEmail(
	var enabled: FirebaseBoolean
) {
	suspend fun checkIfWasStringBoolean(): Unit = withContext(Dispatchers.Default) {
		enabled.updateIfWasString("assignEmail.enabled")
	}

	override fun equals(other: Any?): Boolean {
		// Two instances are equal when their flags' hash codes match, so this relies on
		// FirebaseBoolean.hashCode and not its equals.
		return other is AssignEmail && this.hashCode() == other.hashCode()
	}

	override fun hashCode(): Int {
		return enabled.hashCode()
	}
}
