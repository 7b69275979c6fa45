/*
 * Opens ComposeActivity from HomeActivity's new-mail button, addressed to bob, and inserts a
 * template, a sequence or a meeting link, or applies a label. It then sends and checks the message
 * in the Gmail stub and the records on the backend user. The seed gives a Clients label and a pro
 * plan with templates, sequences and meeting types. It also holds one template whose subject and
 * body use {{company}}, one single-step sequence and one meeting type. Helpers wait on the looper
 * before each tap, because speed-dial items, dialogs and list rows appear only after asynchronous
 * loads.
 */
package com.teltador.app.ui.activity.compose

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ExpandableListView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import com.teltador.app.R
import com.teltador.app.ui.activity.HomeActivity
import com.teltador.app.ui.activity.compose.ComposeTestSupport.waitFor
import com.teltador.app.ui.components.RecipientsSelector
import com.teltador.app.ui.AppStart
import com.teltador.app.ui.adapter.LabelListAdapter
import com.teltador.stubs.gmail.GmailServer
import com.teltador.stubs.gmail.StoredMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Templates, sequences, meetings and label-as go into the mail written in ComposeActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EditorWebViewShadow::class])
class ComposeInsertsTest {
    companion object {
        private const val FAY = "fay@acme.test"
    }

    private lateinit var gmail: GmailServer

    @Before
    fun setUp() {
        // The meeting test expects the link to be prefixMeetingUrl followed by the type's hashtag:
        // .../fay/ plus intro. The {{company}} placeholders make the template open the variables
        // dialog.
        gmail = ComposeTestSupport.start(FAY, """{"accounts": [{"email": "$FAY", "labels": [{"name": "Clients"}], "messages": []}]}""",
            """{"teams": [{"id": "acme", "admin": "$FAY"}],
                "users": [{"email": "$FAY", "firstName": "Fay", "lastName": "Roe", "team": "acme", "plan": "pro",
                  "templates": [{"id": "tpl1", "name": "Offer", "category": "Sales", "hashtag": "offer",
                    "message": {"body": "Our offer for {{company}}", "from": "", "send": false, "signature": true,
                                "subject": "Offer for {{company}}", "labels": [], "recipients": {"to": [], "cc": [], "bcc": []}}}],
                  "sequences": [{"sequenceId": "seq1", "name": "Onboarding", "isDraft": 0, "variables": [],
                    "sequenceActions": [{"firstAction": true, "email": {"alias": "$FAY", "cc": [], "bcc": [], "body": "Welcome aboard",
                      "signature": true, "subject": "Welcome", "tracked": false, "variables": []}}]}],
                  "meetingSettings": {"prefixMeetingUrl": "https://meet.acme.test/fay/"},
                  "meetingTypes": [{"meetingTypeId": "mt1", "meetingTitle": "Intro call", "hashtag": "intro", "duration": 30}]}],
                "plans": [{"name": "pro", "features": [{"name": "templates", "hasAccess": true}, {"name": "sequences", "hasAccess": true},
                  {"name": "meetingType", "hasAccess": true}]}]}""")
    }

    @After
    fun tearDown() = ComposeTestSupport.stop(gmail)

    /** From Home's new-mail button: a new mail to bob. */
    private fun compose(): ComposeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The button starts ComposeActivity through the Home activity; nextStarted returns that
        // intent so the compose screen is built as the app launched it.
        home.findViewById<View>(R.id.fabNewEmails).performClick()
        val activity = Robolectric.buildActivity(ComposeActivity::class.java, AppStart.nextStarted(home, ComposeActivity::class.java)).setup().get()
        val input = activity.findViewById<RecipientsSelector>(R.id.rsTo).findViewById<AutoCompleteTextView>(R.id.actvRecipients)
        input.setText("bob@acme.test")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Waits until the Done action has turned the text into a recipient, so later sends have an
        // address.
        waitFor { activity.findViewById<RecipientsSelector>(R.id.rsTo).hasRecipients() }
        return activity
    }

    /** Taps the speed dial's [action]. */
    private fun tapAction(activity: ComposeActivity, action: Int) {
        // Speed-dial items can appear late, so this waits up to 30 s.
        waitFor(30_000) { activity.findViewById<FabWithLabelView>(action) != null }
        // The dial must be open before an item's button is clicked.
        activity.findViewById<SpeedDialView>(R.id.sdvActions).open()
        activity.findViewById<FabWithLabelView>(action).fab.performClick()
    }

    /** The view of the dialog shown under [tag], once it is there. */
    private fun dialog(activity: ComposeActivity, tag: String): View {
        // A dialog's view is null until its transaction has run, so the wait is on the view rather
        // than the fragment.
        waitFor { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /** Clicks the first row of [list] once it is shown. */
    private fun clickFirstRow(list: RecyclerView) {
        // A row has a view holder only after the list is laid out.
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    /**
     * Finds the HTML part of the message tree; the !! fails the test if the message has none.
     */
    private fun html(message: StoredMessage) = String(message.root.find { it.mimeType == "text/html" }!!.body)

    private fun send(activity: ComposeActivity): StoredMessage {
        waitFor { activity.findViewById<View>(R.id.iMenuIconSend).isEnabled }
        activity.findViewById<View>(R.id.iMenuIconSend).performClick()
        waitFor(60_000) { gmail.mailbox(FAY).messages.values.any { "SENT" in it.labelIds } }
        // single also checks that exactly one message was sent.
        return gmail.mailbox(FAY).messages.values.single { "SENT" in it.labelIds }
    }

    @Test
    fun templateWithAVariableIsFilledAndSent() {
        val activity = compose()
        tapAction(activity, R.id.sdai_templates)
        val templates = dialog(activity, "select_template_dialog").findViewById<ExpandableListView>(R.id.elvTemplates)
        // One group is expected: the template's Sales category.
        waitFor { templates.expandableListAdapter?.groupCount == 1 }
        templates.expandGroup(0)
        // After expansion, flat position 0 is the group header and position 1 is its first child,
        // the Offer template.
        templates.performItemClick(null, 1, 0)

        // Its variable is asked for.
        val variables = dialog(activity, "dialog_select_custom_variables")
        val rows = variables.findViewById<RecyclerView>(R.id.rvVariables)
        waitFor { rows.findViewHolderForAdapterPosition(0) != null }
        // Fills the only variable, company, with "Initech".
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.tietVariable).setText("Initech")
        variables.findViewById<View>(R.id.btnDone).performClick()
        // The subject changing shows the variable was substituted: "Offer for {{company}}" becomes
        // "Offer for Initech".
        waitFor { activity.findViewById<EditText>(R.id.etSubject).text.toString() == "Offer for Initech" }

        val sent = send(activity)
        assertEquals("Offer for Initech", sent.header("Subject"))
        assertTrue(sent.text, "Our offer for Initech" in sent.text)
    }

    @Test
    fun sequenceIsInsertedAndTheRecipientEnrolled() {
        val activity = compose()
        tapAction(activity, R.id.sdai_sequences)
        // The seed has one sequence, so the first row is Onboarding.
        clickFirstRow(dialog(activity, "select_sequence_dialog").findViewById(R.id.rvSequence))
        waitFor { activity.findViewById<EditText>(R.id.etSubject).text.toString() == "Welcome" }

        val sent = send(activity)
        assertTrue(sent.text, "Welcome aboard" in sent.text)
        // Enrollment is recorded separately from the send, so it is polled for.
        waitFor { AppStart.backendUser(FAY).enrollments.isNotEmpty() }
        val enrollment = AppStart.backendUser(FAY).enrollments.single()
        assertEquals("seq1", enrollment.get("enrolledSequenceId").asString)
        // The enrolled recipient is the address typed in compose().
        assertEquals("bob@acme.test", enrollment.getAsJsonArray("recipients").single().asJsonObject.get("emailAddress").asString)
    }

    @Test
    fun meetingLinkIsInsertedIntoTheBody() {
        val activity = compose()
        // The only meeting type is picked as soon as the dialog has it.
        tapAction(activity, R.id.sdai_meeting_scheduler)
        // Picking the only meeting type is automatic, so the test waits for the link in the editor
        // body.
        waitFor { "https://meet.acme.test/fay/intro" in ComposeTestSupport.body(activity) }

        val html = html(send(activity))
        assertTrue(html, "href=\"https://meet.acme.test/fay/intro\"" in html)
    }

    @Test
    fun labelAsAppliesTheLabelsToTheSentMessage() {
        // Label ids come from the Gmail stub, so the id is looked up by name.
        val clients = gmail.mailbox(FAY).labels.values.single { it.name == "Clients" }.id
        val activity = compose()
        shadowOf(activity).clickMenuItem(R.id.miLabelAs)
        val rows = dialog(activity, "label_as_dialog").findViewById<RecyclerView>(R.id.rvMoveToLabels)
        AppStart.clickLabelRow(rows, clients)
        // The checked list must be exactly the Clients id before the dialog is closed.
        waitFor { (rows.adapter as LabelListAdapter).mCheckedLabelIds == listOf(clients) }
        dialog(activity, "label_as_dialog").findViewById<View>(R.id.iClose).performClick()
        // Sending waits until the dialog is gone.
        waitFor { activity.supportFragmentManager.findFragmentByTag("label_as_dialog") == null }

        val sent = send(activity)
        // The backend keys the applied labels by the sent message's id, filled in after the send.
        waitFor { AppStart.backendUser(FAY).sentLabels[sent.id] != null }
        assertEquals(listOf(clients), AppStart.backendUser(FAY).sentLabels[sent.id])
    }
}
