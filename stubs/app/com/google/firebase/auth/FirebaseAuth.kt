// Stands in for FirebaseAuth of Firebase Authentication (firebase-auth), which is not served
// here: a custom-token sign-in that succeeds, and a sign-out; no Firebase service is reached.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    fun signInWithCustomToken(token: String): Task<AuthResult> = Tasks.forResult(object : AuthResult {})

    fun signOut() {}

    companion object {
        private val auth = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = auth
    }
}
