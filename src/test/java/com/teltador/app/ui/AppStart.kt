package com.teltador.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.firebase.database.FirebaseDatabase
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.model.label.Label
import com.teltador.app.ui.adapter.LabelListAdapter
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.UserRepository
import com.teltador.app.ui.activity.HomeActivity
import com.teltador.app.ui.activity.LoginActivity
import com.teltador.stubs.backend.BackendServer
import com.teltador.stubs.backend.BackendState
import com.teltador.stubs.gmail.GmailServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.time.Duration

/**
 * The app's start for the sign-in, live feed, settings and onboarding tests: empty Room, the
 * Gmail replacement (empty mailbox) and the drawer's picture on 127.0.0.1, then the launcher
 * activity, the login screen it opens and its sign-in action answered by the sign-in stand-in.
 */
object AppStart {
    var gmail: GmailServer? = null
        private set

    private val properties = listOf("teltador.gmail.url", "teltador.navbar.background.url", "teltador.signin.account")
    private val previous = mutableMapOf<String, String?>()

    fun reset() {
        // An earlier test's screens are never destroyed: their realtime listeners and refreshed lists would call the backend
        // with that test's token, and a 401's refresh would save this test's user as read before.
        FirebaseDatabase.getInstance().let { database -> synchronized(database) { realtimeListeners(database).clear() } }
        // The API client is built once, with the URL that the backend replacement sets when it starts.
        BackendServer.shared.let { Teltador.instance.accessToken = ""; Teltador.instance.userEmail = null }
        // Room refuses to clear on the main thread.
        java.lang.Thread { runCatching { TeltadorDatabase.instance.clearAllTables() } }.apply { start(); join() }
        properties.forEach { previous.getOrPut(it) { System.getProperty(it) } }
        gmail = GmailServer().start()
        System.setProperty("teltador.gmail.url", gmail!!.url)
        System.setProperty("teltador.navbar.background.url", "http://127.0.0.1:9/")
    }

    /** The (path, listener) registrations of the realtime database stand-in; read them holding the database's lock. */
    @Suppress("UNCHECKED_CAST")
    fun realtimeListeners(database: FirebaseDatabase) = FirebaseDatabase::class.java.getDeclaredField("registrations")
        .apply { isAccessible = true }.get(database) as MutableList<Pair<List<String>, *>>

    /** Stops the Gmail replacement and gives the properties back their earlier values. */
    fun release() {
        gmail?.stop()
        previous.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
        previous.clear()
    }

    /** From the launcher activity: the login screen, its sign-in action as [email]; returns the login screen. */
    fun signInFromLogin(email: String): LoginActivity {
        System.setProperty("teltador.signin.account", email)
        val first = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val login = Robolectric.buildActivity(LoginActivity::class.java, nextStarted(first, LoginActivity::class.java)).setup().get()
        login.findViewById<View>(R.id.flLogin).performClick()
        var request: ShadowActivity.IntentForResult? = null
        idleUntil {
            while ((request?.requestCode ?: -1) < 0) request = shadowOf(login).nextStartedActivityForResult ?: break
            (request?.requestCode ?: -1) >= 0
        }
        val hub = Robolectric.buildActivity(SignInHubActivity::class.java, request!!.intent).setup().get()
        shadowOf(login).receiveResult(request!!.intent, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)
        return login
    }

    /** Signs in as [email] from the start and returns the home screen the login screen opens. */
    fun startSignedIn(email: String): HomeActivity {
        val login = signInFromLogin(email)
        val home = nextStarted(login, HomeActivity::class.java)
        val preferences = login.getSharedPreferences("TELTADOR_PREFERENCES", Context.MODE_PRIVATE)
        idleUntil { preferences.getBoolean("HAVE_CURRENT_USER_SHARED_PREFERENCES", false) }
        // The sign-in's user detail is in: the home screen's live feed reads its id once, when it starts. A 401 refresh of
        // an earlier test's leftover call can save the user back without it (README), so after 10 s it is fetched as the sign-in does.
        val start = System.currentTimeMillis()
        idleUntil {
            val detail = io { CurrentUserRepository.instance.getCurrentUser()?.user?.detail }
            if (detail == null && System.currentTimeMillis() - start > 10_000) io { UserRepository.instance.fetchUserDetail(false) }
            detail != null
        }
        return Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
    }

    /** The next activity of that class the app starts from [activity]. */
    fun nextStarted(activity: Activity, activityClass: Class<*>): Intent {
        var intent: Intent? = null
        idleUntil {
            while (intent == null) {
                val next = shadowOf(activity).nextStartedActivity ?: break
                if (next.component?.className == activityClass.name) intent = next
            }
            intent != null
        }
        return intent!!
    }

    /** Clicks the drawer's row of [labelId] (e.g. "SETTINGS", "SIGN_OUT") on the home screen. */
    fun clickDrawerRow(home: HomeActivity, labelId: String) = clickLabelRow(home.findViewById(R.id.rvLabels), labelId)

    /** Clicks the row of [labelId] in a list of labels ([LabelListAdapter]). */
    fun clickLabelRow(labels: RecyclerView, labelId: String) {
        val adapter = labels.adapter as LabelListAdapter
        idleUntil { adapter.getItems().any { (it as? Label)?.labelId == labelId } }
        val position = adapter.getItems().indexOfFirst { (it as? Label)?.labelId == labelId }
        labels.scrollToPosition(position)
        idleUntil { labels.findViewHolderForAdapterPosition(position) != null }
        labels.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** The backend replacement's user of [email] (its own sign-in, as the app's). */
    fun backendUser(email: String): BackendState.User {
        val state = BackendServer.shared.state
        return state.authenticate("Bearer " + state.oauthCallback("code:$email")["accessToken"])
    }

    fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Runs the main looper while the app's background work goes on, until done or 60 s (the first screen of a fresh JVM is slow on a loaded machine). */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            java.lang.Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
