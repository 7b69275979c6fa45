package com.teltador.app.helpers.queue

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.TeltadorSignIn
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.user.User
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.repository.UserRepository
import com.teltador.app.ui.activity.BaseActivity
import com.teltador.stubs.backend.BackendServer
import com.teltador.stubs.gmail.GmailServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.robolectric.RuntimeEnvironment

private val urlProperties = listOf(BackendServer.PROPERTY, "teltador.gmail.url")
private val previousUrls = mutableMapOf<String, String?>()

/**
 * Test set-up: both replacement servers seeded (the backend's seed may name the Gmail thread ids),
 * Room emptied, and [email] signed in to the backend (full sign-in: user, plans, settings, team)
 * and to Gmail (the sign-in stand-in's credential).
 *
 * The test classes using it run in a Robolectric sandbox of their own (@GraphicsMode), so the
 * app's singletons (Room, the repositories' DAOs) are not shared with other test classes; the URL
 * properties are JVM-wide, so [releaseReplacements] gives them back their earlier values.
 */
suspend fun signInToReplacements(email: String, gmailSeed: String, backendSeed: (GmailServer) -> String): GmailServer {
    val context = RuntimeEnvironment.getApplication()
    urlProperties.forEach { previousUrls.getOrPut(it) { System.getProperty(it) } }
    val gmail = GmailServer().start()
    System.setProperty("teltador.gmail.url", gmail.url)
    gmail.seed(gmailSeed)
    BackendServer.shared.seed(backendSeed(gmail))
    System.setProperty(BackendServer.PROPERTY, BackendServer.shared.url)
    TeltadorDatabase.init(context)
    Teltador.init(context)
    // Room and the app's singletons outlive a test in Robolectric's sandbox: start from empty tables.
    withContext(Dispatchers.IO) { TeltadorDatabase.instance.clearAllTables() }
    BaseActivity.isOfflineMode = false

    val token = UserRepository.instance.teltadorSignIn("code:$email")!!
    Gapi.instance.setUserIdForInstance(email)
    val account = GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra("googleSignInAccount", email)).result
    Gapi.instance.setCredential(account, context)
    Gapi.instance.signInJob = Job().apply { complete() }
    TeltadorSignIn.instance.fullSignIn(User(email, email, "", token.firebaseToken, token.accessToken,
        token.refreshToken, token.expires, null, null, token.created))
    Teltador.instance.signInJob?.join()
    return gmail
}

fun releaseReplacements(gmail: GmailServer) {
    BaseActivity.isOfflineMode = false
    gmail.stop()
    previousUrls.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
    previousUrls.clear()
}
