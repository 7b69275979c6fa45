package com.teltador.app.ui

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.gms.analytics.GoogleAnalytics
import com.teltador.app.R
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.features.GenericFileProvider
import com.teltador.app.helpers.Helper
import com.teltador.app.ui.AppStart.idleUntil
import com.teltador.app.signInOnLoginScreen
import com.teltador.app.ui.activity.ConversationActivity
import com.teltador.app.ui.activity.LoginActivity
import com.teltador.app.ui.activity.compose.ComposeActivity
import com.teltador.app.ui.components.RecipientsSelector
import com.teltador.stubs.backend.BackendServer
import com.teltador.stubs.gmail.GmailServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * What the system starts besides the launcher: deep links, screen tracking, the
 * attachments' file provider.
 */
@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun sharedConversationLinkOpensItsThreadAndMailtoOpensComposeFilled() {
        val email = "links@acme.test"
        java.lang.Thread { runCatching { TeltadorDatabase.instance.clearAllTables() } }.apply { start(); join() }
        val gmail = GmailServer().start()
        System.setProperty("teltador.gmail.url", gmail.url)
        gmail.seed("""{"accounts": [{"email": "$email", "messages": [{"from": "eve@x.test", "to": "$email", "subject": "Shared", "text": "hi", "labelIds": ["INBOX"]}]}]}""")
        val threadId = gmail.mailbox(email).searchThreads(listOf("INBOX"), null, false).single()
        BackendServer.shared.seed("""{"teams": [{"id": "links", "admin": "$email"}],
            "users": [{"email": "$email", "firstName": "Li", "lastName": "Nk", "team": "links", "plan": "pro"}],
            "plans": [{"name": "pro", "features": []}],
            "sharedEmails": [{"owner": "$email", "threadId": "$threadId", "subject": "Shared", "members": []}]}""")
        // A phone is in touch mode, where no view takes focus by itself. Out of it, focus that a
        // view gives up goes to the first focusable one, which can be a recipient field of the
        // compose screen, whose posted focus changes then chase each other (a rare hang here).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val activities = mutableListOf<ActivityController<*>>()
        try {
            signInOnLoginScreen(email, activities)
            val state = BackendServer.shared.state
            val sharedId = state.convertThreadId(state.authenticate("Bearer " + state.oauthCallback("code:$email")["accessToken"]), threadId)["data"]

            // The link resolves to the conversation screen, which opens the thread it names.
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/conversations/shared/$sharedId")).addCategory(Intent.CATEGORY_BROWSABLE)
            assertEquals(ConversationActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
            val conversation = Robolectric.buildActivity(ConversationActivity::class.java, link).setup().also { activities += it }.get()
            idleUntil { conversation.intent.getStringExtra("threadId") == threadId }

            // mailto, sent or viewed, resolves to compose, filled from the link.
            val mailto = Uri.parse("mailto:eve@x.test?subject=Quote")
            for (action in listOf(Intent.ACTION_SENDTO, Intent.ACTION_VIEW)) {
                assertEquals(ComposeActivity::class.java.name, app.packageManager.resolveActivity(Intent(action, mailto), 0)?.activityInfo?.name)
            }
            val compose = Robolectric.buildActivity(ComposeActivity::class.java, Intent(Intent.ACTION_SENDTO, mailto)).setup().also { activities += it }.get()
            idleUntil { compose.findViewById<EditText>(R.id.etSubject).text.toString() == "Quote" &&
                compose.findViewById<RecipientsSelector>(R.id.rsTo).selectedRecipients.map { it.email } == listOf("eve@x.test") }
        } finally {
            activities.forEach { runCatching { it.pause().stop().destroy() } }
            gmail.stop()
            System.clearProperty("teltador.signin.account")
        }
    }

    @Test
    fun anOpenedScreenReportsItsName() {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        idleUntil { "Screen-Login" in GoogleAnalytics.getInstance(app).screens }
    }

    @Test
    fun aFileOfTheProviderHasItsMimeType() {
        // The provider as the manifest declares it (Robolectric starts no providers by itself).
        Robolectric.buildContentProvider(GenericFileProvider::class.java)
            .create(app.packageManager.getProviderInfo(ComponentName(app, GenericFileProvider::class.java), PackageManager.GET_META_DATA))
        val file = File(app.getExternalFilesDir(null), "invoice.pdf").apply { writeText("%PDF") }
        val uri = FileProvider.getUriForFile(app, "com.teltador.app.fileprovider", file)
        assertEquals("application/pdf", Helper.getMimeType(app, uri))
    }
}
