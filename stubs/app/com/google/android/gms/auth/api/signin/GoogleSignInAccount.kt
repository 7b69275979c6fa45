// Stands in for GoogleSignInAccount of Google sign-in (play-services-auth): an account known
// only by its e-mail; the names come from the e-mail's local part ("jane.doe@..." is Jane Doe)
// and it has no photo.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.net.Uri

class GoogleSignInAccount internal constructor(
    val email: String?,
    val serverAuthCode: String?
) {
    private val names = email.orEmpty().substringBefore('@').split('.', '_', '-')
        .filter { it.isNotEmpty() }.map { it.replaceFirstChar { c -> c.titlecase() } }

    val displayName: String? get() = names.joinToString(" ").ifEmpty { null }
    val givenName: String? get() = names.firstOrNull()
    val familyName: String? get() = names.drop(1).joinToString(" ").ifEmpty { null }
    val photoUrl: Uri? get() = null
    val account: Account? get() = email?.let { Account(it, "com.google") }
}
