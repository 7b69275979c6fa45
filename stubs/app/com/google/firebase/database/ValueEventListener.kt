// Stands in for ValueEventListener of Firebase Realtime Database (firebase-database).
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}
