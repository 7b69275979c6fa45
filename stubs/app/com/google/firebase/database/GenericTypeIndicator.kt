// Stands in for GenericTypeIndicator of Firebase Realtime Database (firebase-database): carries
// the generic type a DataSnapshot value is converted to.
package com.google.firebase.database

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class GenericTypeIndicator<T> {
    internal val type: Type
        get() = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
