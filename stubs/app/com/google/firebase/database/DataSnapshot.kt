// Stands in for DataSnapshot of Firebase Realtime Database (firebase-database): the value at a
// path of the in-memory tree, as the SDK gives it (HashMap, ArrayList, Long, Double, Boolean,
// String), and its conversion to a typed value the way the SDK's class mapper does it.
package com.google.firebase.database

import com.google.gson.Gson
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

class DataSnapshot internal constructor(val value: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(t: GenericTypeIndicator<T>): T? = convert(value, t.type) as T?

    private fun convert(v: Any?, declared: Type): Any? {
        val type = if (declared is WildcardType) declared.upperBounds[0] else declared
        val raw = (if (type is ParameterizedType) type.rawType else type) as? Class<*>
        val args = (type as? ParameterizedType)?.actualTypeArguments
        return when {
            v == null || raw == null || raw == Any::class.java -> v
            List::class.java.isAssignableFrom(raw) -> (v as? List<*>
                ?: throw DatabaseException("Expected a List while deserializing, but got a ${v.javaClass}"))
                .map { convert(it, args?.get(0) ?: Any::class.java) }
            Map::class.java.isAssignableFrom(raw) -> (v as? Map<*, *>
                ?: throw DatabaseException("Expected a Map while deserializing, but got a ${v.javaClass}"))
                .mapValues { convert(it.value, args?.get(1) ?: Any::class.java) }
            v is Map<*, *> && raw.declaredConstructors.none { it.parameterCount == 0 } -> throw DatabaseException(
                "Class ${raw.name} does not define a no-argument constructor. If you are using ProGuard, make sure these constructors are not stripped."
            )
            else -> gson.fromJson(gson.toJson(v), type)
        }
    }

    private companion object {
        val gson = Gson()
    }
}
