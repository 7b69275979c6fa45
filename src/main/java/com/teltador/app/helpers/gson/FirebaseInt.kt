/*
 * Int wrapper whose hash is the value itself, so equality compares the ints.
 */
package com.teltador.app.helpers.gson

class FirebaseInt(val value: Int) {
    override fun equals(other: Any?): Boolean {
        return (other as? FirebaseInt)?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return value
    }
}
