/*
 * Carries the options for one login request.
 */
package com.teltador.app.apis.gapi

class LoginRequest(
    val url: String,
    val scopes: String,
    val webClientId: String,
    val offline: Boolean,
    val prompt: String,
    var accountName: String = ""
)
