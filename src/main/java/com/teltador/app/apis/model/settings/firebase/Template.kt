/*
 * Holds the template setting's single enabled flag as a FirebaseBoolean; checkIfWasStringBoolean
 * hands it to updateIfWasString under the "template.enabled" path, running on the Default
 * dispatcher.
 */
package com.teltador.app.apis.model.settings.firebase

import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class Template(
    var enabled: FirebaseBoolean
) {
    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        enabled.updateIfWasString("template.enabled")
    }

    override fun equals(other: Any?): Boolean =
        if (other is Template) hashCode() == other.hashCode()
        else false

    override fun hashCode() = enabled.hashCode()
}
