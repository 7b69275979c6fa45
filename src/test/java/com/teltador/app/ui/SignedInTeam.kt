package com.teltador.app.ui

import android.os.Looper
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.TeltadorSignIn
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.user.User
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.helpers.Md5
import com.teltador.app.repository.TeamMemberRepository
import com.teltador.app.repository.UserRepository
import com.teltador.stubs.backend.BackendServer
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test set-up shared by the conversation tests: Ann (admin of team acme, with Bob) signed in on
 * the backend replacement through the app's full sign-in, and helpers to wait for the app's
 * background work while the main looper runs what it posts.
 */
object SignedInTeam {
    const val ME = "ann@acme.test"
    const val BOB = "bob@acme.test"
    val myKey: String get() = Md5.encryption(ME)!!

    fun signIn(extraSeed: String = "") {
        BackendServer.shared.seed("""{"teams": [{"id": "acme", "admin": "$ME", "tags": [{"name": "urgent", "color": "#e53935"}]}],
            "users": [{"email": "$ME", "firstName": "Ann", "lastName": "Lee", "team": "acme", "plan": "pro"},
                      {"email": "$BOB", "firstName": "Bob", "lastName": "Ray", "team": "acme", "plan": "pro"}],
            "plans": [{"name": "pro", "features": [{"name": "notes", "hasAccess": true, "limitation": 10}]}]
            $extraSeed}""")
        val context = RuntimeEnvironment.getApplication()
        TeltadorDatabase.init(context)
        Teltador.init(context)
        runBlocking {
            val token = UserRepository.instance.teltadorSignIn("code:$ME")!!
            Gapi.instance.setUserIdForInstance(ME)
            TeltadorSignIn.instance.fullSignIn(User(ME, "Ann Lee", "", token.firebaseToken, token.accessToken,
                token.refreshToken, token.expires, "Ann", "Lee", token.created))
        }
        waitFor { runBlocking { Teltador.instance.signInJob?.isCompleted == true && TeamMemberRepository.instance.getOfEmailAddress(BOB) != null } }
    }

    /** Writes a value in the realtime database as its server would. */
    fun realtime(path: String, value: Any?) {
        FirebaseDatabase.getInstance().reference.child(path).setValue(value)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds (at most 10 s). */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        idle()
        check(done()) { "timed out" }
    }
}
