// Stands in for DatabaseException of Firebase Realtime Database (firebase-database): thrown when
// a snapshot's value cannot be converted to the asked type.
package com.google.firebase.database

class DatabaseException(message: String) : RuntimeException(message)
