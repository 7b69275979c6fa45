package com.teltador.app.service.notification

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.startup.InitializationProvider
import com.google.firebase.messaging.RemoteMessage
import android.widget.EditText
import com.teltador.app.R
import com.teltador.app.ui.AppStart.idleUntil
import com.teltador.app.ui.components.RecipientsSelector
import com.teltador.app.signInOnLoginScreen
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.activity.ConversationActivity
import com.teltador.app.ui.activity.LoginActivity
import com.teltador.app.ui.activity.compose.ComposeActivity
import com.teltador.stubs.backend.BackendServer
import com.teltador.stubs.gmail.GmailServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Push notifications: two accounts signed in on the login screen, pushes delivered to
 * NotificationService as FCM delivers them, against the Gmail and backend replacements.
 */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own: ProcessLifecycleOwner counts the started activities of every test in a
// sandbox, and these tests need the app to go to the background.
@Config(instrumentedPackages = ["com.teltador.app.service.notification"])
class NotificationServiceTest {
    companion object {
        private const val ANN = "ann@push.test"
        private const val BOB = "bob@push.test"
    }

    private lateinit var gmail: GmailServer
    private val activities = mutableListOf<ActivityController<*>>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun setUp() {
        java.lang.Thread { runCatching { TeltadorDatabase.instance.clearAllTables() } }.apply { start(); join() }
        BackendServer.shared.seed("""{"teams": [{"id": "push", "admin": "$ANN"}],
            "users": [{"email": "$ANN", "firstName": "Ann", "lastName": "Lee", "team": "push", "plan": "pro"},
                      {"email": "$BOB", "firstName": "Bob", "lastName": "Ray", "team": "push", "plan": "pro"}],
            "plans": [{"name": "pro", "features": []}]}""")
        gmail = GmailServer().start()
        System.setProperty("teltador.gmail.url", gmail.url)
        gmail.seed("""{"accounts": [
            {"email": "$BOB", "messages": [{"from": "eve@x.test", "to": "$BOB", "subject": "Hello Bob", "text": "hi", "labelIds": ["INBOX", "UNREAD"]}]},
            {"email": "$ANN", "messages": [{"from": "eve@x.test", "to": "$ANN", "subject": "Hello Ann", "text": "hi", "labelIds": ["INBOX"]}]}]}""")
        // Bob signs in first, then Ann, who stays the app's active user.
        signInOnLoginScreen(BOB, activities)
        signInOnLoginScreen(ANN, activities)
    }

    @After
    fun tearDown() {
        activities.forEach { runCatching { it.pause().stop().destroy() } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        gmail.stop()
        System.clearProperty("teltador.signin.account")
    }

    @Test
    fun newEmailPushShowsArchiveAndReplyAndArchiveKeepsTheActiveUser() {
        val threadId = gmail.mailbox(BOB).searchThreads(listOf("INBOX"), null, false).single()
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        push(service, "newEmail", BOB, threadId)

        val notification = notifications.single()
        assertEquals(listOf("Archive", "Reply"), notification.actions.map { it.title.toString() })
        // The push preloads the thread of the account it names.
        idleUntil { runBlocking { ThreadRepository.instance.getById(threadId, BOB) } != null }

        // Archive removes INBOX on Bob's mailbox; Ann stays the active user.
        notification.actions[0].actionIntent.send()
        idleUntil { gmail.mailbox(BOB).threadMessages(threadId).none { "INBOX" in it.labelIds } }
        idleUntil { notifications.isEmpty() }
        assertEquals(listOf(ANN, ANN, ANN), listOf(Gapi.currentUserId(), Teltador.instance.userEmail,
            runBlocking { CurrentUserRepository.instance.getCurrentUser()?.email }))

        // Reply opens Compose as a reply on that thread (the app switches to the push's account).
        val reply = shadowOf(notification.actions[1].actionIntent).savedIntent
        assertEquals(ComposeActivity::class.java.name, reply.component?.className)
        val compose = Robolectric.buildActivity(ComposeActivity::class.java, reply).setup().also { activities += it }.get()
        idleUntil { compose.findViewById<EditText>(R.id.etSubject).text.toString().endsWith("Hello Bob") &&
            compose.findViewById<RecipientsSelector>(R.id.rsTo).selectedRecipients.map { it.email } == listOf("eve@x.test") }
    }

    @Test
    fun noteAndAssignmentPushesShowTheirNotificationsOnlyInTheBackground() {
        // The device starts the manifest's start-up provider (process lifecycle) with the process;
        // Robolectric starts no providers. Then the user opens the app.
        Robolectric.buildContentProvider(InitializationProvider::class.java).create("com.teltador.app.androidx-startup")
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().also { activities += it }
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        // The app is on screen: realtime shows the change, no notification is posted.
        push(service, "notes", ANN, "t1")
        assertEquals(0, notifications.size)

        // The user leaves the app: the process lifecycle reports ON_STOP.
        screen.pause().stop()
        idleUntil { NotificationService.isInBackground }
        push(service, "notes", ANN, "t1")
        push(service, "newAssigned", ANN, "t2")
        // A note opens the notes tab of its conversation, an assignment the conversation; neither
        // has actions.
        assertEquals(setOf("t1" to "notes", "t2" to "conversation"), notifications.map {
            assertEquals(null, it.actions)
            shadowOf(it.contentIntent).savedIntent.let { intent -> intent.getStringExtra("threadId") to intent.getStringExtra("currentTab") }
        }.toSet())
    }

    @Test
    fun newTokenIsRegisteredForEachSignedInUser() {
        val service = Robolectric.buildService(NotificationService::class.java).create().get()
        service.onNewToken("fcm-token-1")
        idleUntil { listOf(ANN, BOB).all { "fcm-token-1" in BackendServer.shared.state.registrationTokens(it) } }
    }

    /** Calls the service as FCM does, on a worker thread, with the data payload the backend sends. */
    private fun push(service: NotificationService, type: String, email: String, threadId: String) {
        val data = Bundle().apply {
            putString("title", "Eve"); putString("body", "A $type"); putString("icon", ""); putString("tag", type)
            putString("threadId", threadId); putString("messageId", ""); putString("typeNotif", type); putString("email", email)
        }
        java.lang.Thread { service.onMessageReceived(RemoteMessage(data)) }.apply { start(); join() }
    }
}
