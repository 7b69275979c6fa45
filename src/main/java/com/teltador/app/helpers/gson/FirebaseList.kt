package com.teltador.app.helpers.gson

class FirebaseList<T>(val value: List<T>) {
    /**
     * Element types are not checked; equality rests on the list's hash.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? FirebaseList<*>)?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }
}
