/*
 * Holds the read-email notification flag and its status value. fillDefaultIfNull sets the flag to
 * true and the status to 1. checkIfWasStringBoolean also queues a write of the status when the
 * flag was stored as a string.
 */
package com.teltador.app.apis.model.settings.firebase.notifications

import com.teltador.app.helpers.gson.FirebaseBoolean
import com.teltador.app.repository.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReadEmails(
    var enabled: FirebaseBoolean?,
    var status: ReadEmailsStatus?
) {
    fun fillDefaultIfNull() {
        if (enabled == null) enabled = FirebaseBoolean(true)
        status?.fillDefaultIfNull()
        if (status== null) status = ReadEmailsStatus(1)
    }

    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        enabled?.updateIfWasString("notifications.readEmails.enabled")
        // Runs after updateIfWasString so that wasString reflects this check. The status written
        // falls back to 1 when either status or its value is null.
        if (enabled?.wasString == true) {
            SettingsRepository.instance.enqueueUpdateSettingInFirebase(
                    "notifications.readEmails.status.value", status?.value ?: 1)
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is ReadEmails) other.hashCode() == hashCode() else false
    }

    override fun hashCode(): Int {
        // The hash is the sum of the two child hashes, with null counting as 0, and equals
        // compares these sums.
        var result = enabled?.hashCode() ?: 0
        result += status?.hashCode() ?: 0
        return result
    }
}
