// Stands in for AuthResult of Firebase Authentication (firebase-auth): the result type of a
// sign-in task; no member of it is read.
package com.google.firebase.auth

interface AuthResult
