/*
 * Checks by reflection that every parameterless get-prefixed method of the runtime class returns
 * non-null. The first null, or an inaccessible getter, gives false.
 */
package com.teltador.app.helpers

open class BaseObject {

    companion object {
        private const val TAG = "[BaseObject]"
    }

    fun allFieldAreNotNull(): Boolean {
        try {
            // Only methods declared on the runtime class itself are seen, not getters inherited
            // from a parent class.
            val method = this::class.java.declaredMethods
            method.forEach {
                if (it.name.startsWith("get") && it.parameterTypes.isEmpty()) {
                    val returnValue = it.invoke(this)
                    if (returnValue == null) {
                        return false
                    }
                }
            }
        } catch (exception: IllegalAccessException) {
            Logger.error(TAG, "[:allFieldAreNotNull] ${exception.localizedMessage}", exception)
            return false
        }
        return true
    }
}
