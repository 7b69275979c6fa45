/*
 * Wraps a nullable integer status that defaults to 1; equality compares hashes of the value, with
 * null hashing to 0.
 */
package com.teltador.app.apis.model.settings.firebase.notifications

class ReadEmailsStatus(
    var value: Int?
) {
    fun fillDefaultIfNull() {
        if (value == null) value = 1
    }

    override fun equals(other: Any?): Boolean {
        return if (other is ReadEmailsStatus) other.hashCode() == hashCode() else false
    }

    override fun hashCode(): Int {
        var result = value?.hashCode() ?: 0
        return result
    }
}
