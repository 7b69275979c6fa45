/*
 * Holds a boolean setting read from JSON and records whether it arrived as a JSON string. If it
 * did, updateIfWasString queues a Firebase settings update with the parsed boolean.
 */
package com.teltador.app.helpers.gson

import com.teltador.app.repository.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FirebaseBoolean(val value: Boolean) {
    var wasString: Boolean = false

    suspend fun updateIfWasString(name: String) {
        withContext(Dispatchers.Default) {
            if (wasString) {
                SettingsRepository.instance.enqueueUpdateSettingInFirebase(name, value)
            }
        }
    }

    /**
     * Equality compares only value, through Boolean hash codes, and ignores wasString.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? FirebaseBoolean)?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }
}
