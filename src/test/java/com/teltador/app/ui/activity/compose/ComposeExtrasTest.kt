/*
 * Drives ComposeActivity, and once ConversationActivity, under Robolectric against the Gmail stub
 * and the shared backend stub. It checks that tracked sends, forwards, large attachments, draft
 * discards and scheduled sends with a follow-up reach those servers. setUp seeds one inbox message
 * carrying plan.txt and a pro-plan user; tearDown stops the Gmail stub. Each test works through
 * views and menus, then polls with waitFor, which turns the main looper, until the stub state
 * changes. It then asserts on the Gmail mailbox or on the backend user that user() reads.
 */
package com.teltador.app.ui.activity.compose

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.teltador.app.R
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.AppStart
import com.teltador.app.ui.activity.ConversationActivity
import com.teltador.app.ui.activity.compose.ComposeTestSupport.waitFor
import com.teltador.app.ui.components.RecipientsSelector
import com.teltador.stubs.backend.BackendServer
import com.teltador.stubs.backend.BackendState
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
import org.robolectric.shadows.ShadowPopupMenu

/** The compose extras reach the replacement servers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EditorWebViewShadow::class])
class ComposeExtrasTest {
    companion object {
        /**
         * The signed-in account, the owner of the seeded mailbox and the key user() looks up in
         * the backend's users map.
         */
        private const val EVE = "eve@acme.test"
        /**
         * CRLF line endings are kept on purpose: the forward test compares the sent attachment
         * byte for byte with assertArrayEquals.
         */
        private val PLAN = "Floor 1: desks\r\nFloor 2: rooms\r\n".toByteArray()
    }

    /**
     * A fresh server for each test; ComposeTestSupport.start points the app's Gmail URL property
     * at it, and stop restores that property.
     */
    private lateinit var gmail: GmailServer

    @Before
    fun setUp() {
        // The single inbox message carries PLAN as base64, and the pro plan grants scheduling,
        // followup and tracking, the features these tests exercise.
        gmail = ComposeTestSupport.start(EVE, """{"accounts": [{"email": "$EVE", "messages": [{"from": "Carl Diaz <carl@acme.test>", "to": "$EVE",
                "subject": "Plans", "text": "See the plan.", "labelIds": ["INBOX"], "attachments": [{"filename": "plan.txt",
                "mimeType": "text/plain", "base64": "${java.util.Base64.getEncoder().encodeToString(PLAN)}"}]}]}]}""",
            """{"teams": [{"id": "acme", "admin": "$EVE"}],
                "users": [{"email": "$EVE", "firstName": "Eve", "lastName": "Ng", "team": "acme", "plan": "pro"}],
                "plans": [{"name": "pro", "features": [{"name": "scheduling", "hasAccess": true}, {"name": "followup", "hasAccess": true}, {"name": "tracking", "hasAccess": true}]}]}""")
    }

    @After
    fun tearDown() = ComposeTestSupport.stop(gmail)

    private fun user(): BackendState.User {
        val state = BackendServer.shared.state
        // The backend state keeps users in a private field, so reflection reads it on every call;
        // the cast to User fails if EVE is missing.
        val users = state.javaClass.getDeclaredField("users").apply { isAccessible = true }.get(state) as Map<*, *>
        return users[EVE] as BackendState.User
    }

    /** Picks "tomorrow morning" in the time picker the app has just opened. */
    private fun pickTomorrowMorning(activity: ComposeActivity) {
        // The dialog's view exists only after the fragment transaction runs on the looper, so
        // findViewById would hit null before then.
        waitFor { (activity.supportFragmentManager.findFragmentByTag("schedule_dialog") as? DialogFragment)?.view != null }
        activity.supportFragmentManager.findFragmentByTag("schedule_dialog")!!.requireView().findViewById<View>(R.id.llTomorrowMorning).performClick()
        // Waiting for the dialog to go matters because this helper runs twice in one test, and a
        // second lookup by the same tag could otherwise find the first dialog.
        waitFor { activity.supportFragmentManager.findFragmentByTag("schedule_dialog") == null }
    }

    /** A new mail to bob with [subject], as the user types it. */
    private fun compose(subject: String): ComposeActivity {
        // An explicit intent with no extras opens a blank new mail.
        val activity = Robolectric.buildActivity(ComposeActivity::class.java,
            Intent().setClass(RuntimeEnvironment.getApplication(), ComposeActivity::class.java)).setup().get()
        val input = activity.findViewById<RecipientsSelector>(R.id.rsTo).findViewById<AutoCompleteTextView>(R.id.actvRecipients)
        input.setText("bob@acme.test")
        // The Done action turns the typed text into a recipient; setText alone leaves it as plain
        // input.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        activity.findViewById<EditText>(R.id.etSubject).setText(subject)
        return activity
    }

    @Test
    fun mailTrackedByDefaultIsSentWithATrackerSavedByTheBackend() {
        val activity = compose("Tracked")
        // Tracking is on for every mail by default (receipts.forall), so the dial starts with it on.
        waitFor { activity.findViewById<FabWithLabelView>(R.id.sdai_track) != null }
        waitFor { activity.findViewById<View>(R.id.iMenuIconSend).isEnabled }
        // Sent while the saves of the typed recipient and subject may still be on their way.
        activity.findViewById<View>(R.id.iMenuIconSend).performClick()
        // Sending runs as background work, so the tracker can take a while to appear; the timeout
        // is 60 s rather than the default 20 s.
        waitFor(60_000) { user().trackers.isNotEmpty() }
        // single also checks that exactly one message carries SENT.
        val sent = gmail.mailbox(EVE).messages.values.single { "SENT" in it.labelIds }
        assertTrue(user().trackers.single().threadId == sent.threadId)
    }

    private fun sent(): StoredMessage {
        // Allows 120 s because the chunked upload of a large attachment is slow under the
        // looper-driven waits.
        waitFor(120_000) { gmail.mailbox(EVE).messages.values.any { "SENT" in it.labelIds } }
        return gmail.mailbox(EVE).messages.values.single { "SENT" in it.labelIds }
    }

    private fun send(activity: ComposeActivity) {
        waitFor { activity.findViewById<View>(R.id.iMenuIconSend).isEnabled }
        activity.findViewById<View>(R.id.iMenuIconSend).performClick()
    }

    @Test
    fun forwardFromTheConversationKeepsTheThreadAndTheAttachment() {
        // The seed holds exactly one message, so single() gets the one to forward.
        val original = gmail.mailbox(EVE).messages.values.single()
        // Loads the full thread off the main thread first, so the conversation list has the
        // message to show.
        ComposeTestSupport.background { ThreadRepository.instance.fetchFullThread(original.threadId) }
        val conversation = Robolectric.buildActivity(ConversationActivity::class.java,
            Intent().putExtra("threadId", original.threadId).putExtra("currentLabelId", "INBOX")).setup().get()
        // The message's menu, then its forward item.
        fun more() = conversation.findViewById<RecyclerView?>(R.id.rvConversation)?.let { list ->
            (0 until list.childCount).firstNotNullOfOrNull { list.getChildAt(it).findViewById<View>(R.id.iMore) } }
        waitFor { more() != null }
        more()!!.performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.miForward, 0)
        // AppStart.nextStarted gives the intent the conversation screen started, so the new
        // ComposeActivity gets the forward's extras.
        val activity = Robolectric.buildActivity(ComposeActivity::class.java, AppStart.nextStarted(conversation, ComposeActivity::class.java)).setup().get()
        // The "Fwd: " subject is the sign that the forward has loaded into the form.
        waitFor { activity.findViewById<EditText>(R.id.etSubject).text.toString() == "Fwd: Plans" }
        // The sender's signature going in after the forward loaded (as a pick of the sender does) keeps the forwarded text.
        ComposeTestSupport.background { activity.insertSignatureOfSender().join() }
        val input = activity.findViewById<RecipientsSelector>(R.id.rsTo).findViewById<AutoCompleteTextView>(R.id.actvRecipients)
        input.setText("bob@acme.test")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        send(activity)

        val forward = sent()
        // The forward must stay in the original thread, keep the quoted text and carry plan.txt
        // unchanged.
        assertEquals(original.threadId, forward.threadId)
        assertEquals("Fwd: Plans", forward.header("Subject"))
        assertTrue(forward.header("To")!!, "bob@acme.test" in forward.header("To")!!)
        assertTrue(forward.text, "See the plan." in forward.text)
        assertArrayEquals(PLAN, forward.attachments.values.single { it.filename == "plan.txt" }.body)
    }

    @Test
    fun largeAttachmentGoesUpInChunks() {
        val activity = compose("Scans")
        // Over 5 MiB once base64-encoded: the draft goes up as a resumable upload, one chunk worker per MiB.
        val bytes = ByteArray(4_000_000) { (it * 31 % 251).toByte() }
        ComposeTestSupport.attach(activity, TestFilesProvider.add("scans.bin", bytes))
        send(activity)

        assertArrayEquals(bytes, sent().attachments.values.single { it.filename == "scans.bin" }.body)
        // More than one job under the chunk tag shows the upload was split.
        assertTrue(WorkManager.getInstance(activity).getWorkInfosByTag("draft_chunk_upload_worker").get().size > 1)
    }

    @Test
    fun discardRemovesTheUploadedDraft() {
        val activity = compose("Never mind")
        // The discard needs a draft to delete, so this waits until the draft is both on the server
        // and recorded in the view model's draftId.
        waitFor(60_000) { gmail.mailbox(EVE).drafts.isNotEmpty() && androidx.lifecycle.ViewModelProvider(activity).get(com.teltador.app.ui.viewModel.compose.ComposeViewModel::class.java).draft.draftId != null }
        shadowOf(activity).clickMenuItem(R.id.miDiscardDraft)
        waitFor(60_000) { gmail.mailbox(EVE).drafts.isEmpty() }
        // Discarding must leave no draft or sent message behind.
        assertTrue(gmail.mailbox(EVE).messages.values.none { "DRAFT" in it.labelIds || "SENT" in it.labelIds })
    }

    @Test
    fun scheduledSendWithFollowUpIsRecordedByTheBackendAndNotSentNow() {
        val activity = compose("Later")

        // The schedule icon may not be shown yet, so this waits with a safe call.
        waitFor { activity.findViewById<View>(R.id.iMenuIconSchedule)?.isShown == true }
        activity.findViewById<View>(R.id.iMenuIconSchedule).performClick()
        pickTomorrowMorning(activity)

        waitFor { activity.findViewById<FabWithLabelView>(R.id.sdai_follow_up) != null }
        // The speed dial is opened first so the follow-up action's button can be clicked.
        activity.findViewById<SpeedDialView>(R.id.sdvActions).open()
        activity.findViewById<FabWithLabelView>(R.id.sdai_follow_up).fab.performClick()
        pickTomorrowMorning(activity)

        waitFor { activity.findViewById<View>(R.id.iMenuIconSend).isEnabled }
        activity.findViewById<View>(R.id.iMenuIconSend).performClick()
        // runCatching swallows a timeout so the assertion below fails with the state dump rather
        // than a bare "timed out".
        runCatching { waitFor(60_000) { user().schedules.isNotEmpty() && user().snoozes.isNotEmpty() } }
        assertTrue("schedules=${user().schedules} snoozes=${user().snoozes} drafts=${gmail.mailbox(EVE).messages.values.map { it.labelIds }} work=" +
            androidx.work.WorkManager.getInstance(activity).getWorkInfosByTag("draft_upload_worker").get().map { it.state } +
            androidx.work.WorkManager.getInstance(activity).getWorkInfosByTag("sending_draft_worker").get().map { it.state },
            user().schedules.isNotEmpty() && user().snoozes.isNotEmpty())
        // A scheduled mail must not be sent straight away.
        assertTrue(gmail.mailbox(EVE).messages.values.none { "SENT" in it.labelIds })
    }
}
