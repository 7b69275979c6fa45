package com.teltador.app.helpers.gson

class FirebaseList<T>(val value: List<T>) {
    /**
     * Element types are not checked; equality rests on the list's elements.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? FirebaseList<*>)?.value == value
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }
}
