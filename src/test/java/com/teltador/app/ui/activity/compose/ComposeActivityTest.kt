/*
 * Robolectric tests that ComposeActivity, with the web editor shadowed, builds mail and sends it
 * through the Gmail replacement. setUp seeds Ann's mailbox with one message from Carl, an empty
 * mailbox for Bob, and an alias signature, then turns off the app's own signature. Each test
 * builds ComposeActivity from an intent: a blank one, a mailto link, the reply intent of
 * ConversationActivity or the intent of Home's new-mail button. It fills or checks the form,
 * presses send and reads the result from the replacement's mailboxes. The private helper sent()
 * blocks until a SENT message exists.
 */
package com.teltador.app.ui.activity.compose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import com.teltador.app.R
import com.teltador.app.apis.model.Person
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.compose.RecipientRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.AppStart
import com.teltador.app.ui.activity.HomeActivity
import com.teltador.app.ui.activity.compose.ComposeTestSupport.waitFor
import com.teltador.app.ui.activity.ConversationActivity
import com.teltador.app.ui.adapter.compose.RecipientAdapter
import com.teltador.app.ui.components.MessageWebView
import com.teltador.app.ui.components.RecipientsSelector
import com.teltador.stubs.gmail.GmailServer
import com.teltador.stubs.gmail.StoredMessage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Mail written in ComposeActivity (and from a mailto link) goes out through the draft workers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EditorWebViewShadow::class])
class ComposeActivityTest {
    companion object {
        /**
         * The signed-in account; it owns the seeded mailbox and the alias.
         */
        private const val ANN = "ann@acme.test"
    }

    /**
     * Gmail replacement from ComposeTestSupport.start, stopped after each test.
     */
    private lateinit var gmail: GmailServer

    @Before
    fun setUp() {
        // The first JSON seeds Gmail and the second seeds the backend. Bob has a mailbox here so
        // that mail sent to him can be checked on arrival.
        gmail = ComposeTestSupport.start(ANN,
            """{"accounts": [{"email": "$ANN", "messages": [{"from": "Carl Diaz <carl@acme.test>", "to": "$ANN",
                "subject": "Lunch", "text": "Tomorrow?", "labelIds": ["INBOX"]}]},
              {"email": "bob@acme.test", "messages": []}]}""",
            """{"teams": [{"id": "acme", "admin": "$ANN"}],
                "users": [{"email": "$ANN", "firstName": "Ann", "lastName": "Lee", "team": "acme", "plan": "pro",
                           "aliases": [{"emailAddress": "$ANN", "signature": "Ann from Acme"}]}],
                "plans": [{"name": "pro", "features": []}]}""")
        // The alias's own signature, not the app's (signature settings).
        ComposeTestSupport.background {
            // The settings are read and written in background, away from the main thread. The !!
            // fails set-up if the signed-in user has no settings.
            val settings = SettingsRepository.instance.getOfCurrentUser()!!
            settings.mobileSettings.signature.enabled = false
            // Stores the changed settings, so the body gets the alias signature rather than the
            // app signature.
            SettingsRepository.instance.insert(settings)
        }
    }

    @After
    fun tearDown() = ComposeTestSupport.stop(gmail)

    /**
     * setClass points any intent at ComposeActivity, so intents taken from other activities, or a
     * bare Intent(), can be started here.
     */
    private fun compose(intent: Intent): ComposeActivity =
        Robolectric.buildActivity(ComposeActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), ComposeActivity::class.java)).setup().get()

    private fun sent(): StoredMessage {
        // Sending goes through background workers, so the wait allows up to 60 s.
        waitFor(60_000) { gmail.mailbox(ANN).messages.values.any { "SENT" in it.labelIds } }
        // single() also asserts that exactly one message was sent.
        return gmail.mailbox(ANN).messages.values.single { "SENT" in it.labelIds }
    }

    private fun Activity.to() = findViewById<RecipientsSelector>(R.id.rsTo)

    private fun send(activity: ComposeActivity) {
        // Send stays disabled until the form is ready.
        waitFor { activity.findViewById<View>(R.id.iMenuIconSend).isEnabled }
        activity.findViewById<View>(R.id.iMenuIconSend).performClick()
    }

    @Test
    fun newMailGoesOutWithPickedRecipientSignatureAndAttachment() {
        // The intent of Home's new-mail button (sendingWithNoRecipientIsRefused presses the button itself).
        val activity = compose(Intent())
        // The signature is written into the body once the alias has loaded.
        waitFor { ComposeTestSupport.body(activity).contains("Ann from Acme") }

        // One address typed, one picked from the suggestions found in the mailbox.
        val input = activity.to().findViewById<AutoCompleteTextView>(R.id.actvRecipients)
        // A typed address becomes a recipient when the IME Done action is sent.
        input.setText("bob@acme.test")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { activity.to().selectedRecipients.size == 1 }
        // Stored without a name; a header read later names him, and the stored recipient takes it.
        waitFor { AppStart.io { RecipientRepository.instance.getByEmail("bob@acme.test") } != null }
        // saveInRoom = false builds the person without storing it; addOrUpdate then updates the
        // stored recipient with the name.
        RecipientRepository.instance.addOrUpdate(Person.fromString("Bob Ray <bob@acme.test>", saveInRoom = false).single())
        waitFor { AppStart.io { RecipientRepository.instance.getByEmail("bob@acme.test") }?.name == "Bob Ray" }
        // The first text makes the adapter load suggestions. Once Carl is among them, the same
        // text is set again so the filter runs over the loaded list.
        input.setText("carl")
        waitFor { (input.adapter as RecipientAdapter).allRecipients.any { it.email == "carl@acme.test" } }
        input.setText("carl")
        waitFor { input.adapter.count > 0 }
        // Item 0 is picked through the listener; no drop-down exists to tap.
        input.onItemClickListener.onItemClick(null, null, 0, 0)
        waitFor { activity.to().selectedRecipients.size == 2 }

        activity.findViewById<EditText>(R.id.etSubject).setText("Budget")
        // The body is written in background through the editor view.
        ComposeTestSupport.background { activity.findViewById<MessageWebView>(R.id.mwvBody).insertAtCursor("Figures attached") }
        // The lines end in CRLF, and the test compares the attachment byte for byte.
        val bytes = "Q1 figures: 12 000\r\nQ2 figures: 15 500\r\n".toByteArray()
        ComposeTestSupport.attach(activity, TestFilesProvider.add("figures.txt", bytes))
        send(activity)

        val message = sent()
        assertEquals("Budget", message.header("Subject"))
        // The To header is shown if either address is missing.
        assertTrue(message.header("To")!!, listOf("bob@acme.test", "carl@acme.test").all { it in message.header("To")!! })
        assertTrue(message.text, "Figures attached" in message.text && "Ann from Acme" in message.text)
        assertArrayEquals(bytes, message.attachments.values.single { it.filename == "figures.txt" }.body)
        // Bob's mailbox is held here: the mail reaches his inbox.
        waitFor { gmail.mailbox("bob@acme.test").messages.values.any { "INBOX" in it.labelIds && it.header("Subject") == "Budget" } }
    }

    @Test
    fun mailtoLinkFillsTheForm() {
        // The mailto link carries To, Cc, subject and body.
        val activity = compose(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:bob@acme.test?cc=dan@acme.test&subject=Hello&body=Hi%20Bob")))
        waitFor { activity.to().hasRecipients() && activity.findViewById<RecipientsSelector>(R.id.rsCc).hasRecipients() }
        assertEquals("bob@acme.test", activity.to().selectedRecipients.single().email)
        assertEquals("dan@acme.test", activity.findViewById<RecipientsSelector>(R.id.rsCc).selectedRecipients.single().email)
        waitFor { activity.findViewById<EditText>(R.id.etSubject).text.toString() == "Hello" }
        // The link's body and the alias signature are both in the editor.
        waitFor { "Hi Bob" in ComposeTestSupport.body(activity) && "Ann from Acme" in ComposeTestSupport.body(activity) }
    }

    @Test
    fun mailtoLinkKeepsEncodedSeparatorsInItsValues() {
        // %26 and %3D decode to & and =, giving the subject "Q&A=1"; they must not be taken as
        // parameter separators.
        val activity = compose(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:bob@acme.test?subject=Q%26A%3D1")))
        waitFor { activity.findViewById<EditText>(R.id.etSubject).text.toString() == "Q&A=1" }
    }

    @Test
    fun replyFromTheConversationKeepsTheThread() {
        // The seeded inbox has exactly one message.
        val original = gmail.mailbox(ANN).messages.values.single()
        // The thread as the home list has stored it.
        ComposeTestSupport.background { ThreadRepository.instance.fetchFullThread(original.threadId) }
        // The conversation opens straight from the extras, with no Home in between.
        val controller = Robolectric.buildActivity(ConversationActivity::class.java,
            Intent().putExtra("threadId", original.threadId).putExtra("currentLabelId", "INBOX")).setup()
        val conversation = controller.get()
        waitFor { conversation.findViewById<View>(R.id.fabReply)?.isShown == true }
        // The reply button is tapped again until an activity start is queued, for up to 30 s.
        waitFor(30_000) {
            conversation.findViewById<View>(R.id.fabReply).performClick()
            shadowOf(conversation).peekNextStartedActivity() != null
        }
        // The queued reply intent is replayed as ComposeActivity.
        val activity = compose(shadowOf(conversation).nextStartedActivity)
        waitFor { activity.to().selectedRecipients.any { it.email == "carl@acme.test" } }
        waitFor { activity.findViewById<EditText>(R.id.etSubject).text.isNotEmpty() }
        send(activity)

        val reply = sent()
        // The reply stays in the original thread and answers the original Message-ID through
        // In-Reply-To.
        assertEquals(original.threadId, reply.threadId)
        assertEquals(original.header("Message-ID"), reply.header("In-Reply-To"))
        // Ends the conversation's lifecycle before tearDown.
        controller.pause().stop().destroy()
    }

    @Test
    fun sendingWithNoRecipientIsRefused() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Home's new-mail button starts the intent that is captured next.
        home.findViewById<View>(R.id.fabNewEmails).performClick()
        val activity = compose(shadowOf(home).nextStartedActivity)
        activity.findViewById<EditText>(R.id.etSubject).setText("No one")
        waitFor { ComposeTestSupport.body(activity).contains("Ann from Acme") }
        // With no recipient, send stays disabled even though the subject and body are filled in.
        assertTrue(!activity.findViewById<View>(R.id.iMenuIconSend).isEnabled)
        // The draft job runs to completion, and the activity must not finish, so nothing is sent
        // and the screen stays open.
        activity.sentDraft().let { job -> waitFor { job.isCompleted } }
        assertTrue(!activity.isFinishing)
    }
}
