/*
 * Nullable Long wrapper in which two null wrappers are equal and both hash to 0.
 */
package com.teltador.app.helpers.gson

class FirebaseLong(val value: Long?) {
    override fun equals(other: Any?): Boolean {
        return other is FirebaseLong && other.value == value
    }

    override fun hashCode(): Int {
        return value?.hashCode() ?: 0
    }
}
