/*
 * Float wrapper compared by bit pattern, so NaN equals NaN while 0.0 and -0.0 differ.
 */
package com.teltador.app.helpers.gson

class FirebaseFloat(val value: Float) {
    override fun equals(other: Any?): Boolean {
        return (other as? FirebaseFloat)?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return java.lang.Float.floatToIntBits(value)
    }
}
