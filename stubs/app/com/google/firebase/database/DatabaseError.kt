// Stands in for DatabaseError of Firebase Realtime Database (firebase-database); the in-memory
// tree never cancels a listener, so none is made here.
package com.google.firebase.database

class DatabaseError(val message: String)
