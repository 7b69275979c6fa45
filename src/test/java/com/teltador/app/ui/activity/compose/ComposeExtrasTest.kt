package com.teltador.app.ui.activity.compose

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.leinardi.android.speeddial.FabWithLabelView
import com.leinardi.android.speeddial.SpeedDialView
import com.teltador.app.R
import com.teltador.app.ui.activity.compose.ComposeTestSupport.waitFor
import com.teltador.app.ui.components.RecipientsSelector
import com.teltador.stubs.backend.BackendServer
import com.teltador.stubs.backend.BackendState
import com.teltador.stubs.gmail.GmailServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 15: the compose extras reach the replacement servers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EditorWebViewShadow::class])
class ComposeExtrasTest {
    companion object {
        private const val EVE = "eve@acme.test"
    }

    private lateinit var gmail: GmailServer

    @Before
    fun setUp() {
        gmail = ComposeTestSupport.start(EVE, """{"accounts": [{"email": "$EVE", "messages": []}]}""",
            """{"teams": [{"id": "acme", "admin": "$EVE"}],
                "users": [{"email": "$EVE", "firstName": "Eve", "lastName": "Ng", "team": "acme", "plan": "pro"}],
                "plans": [{"name": "pro", "features": [{"name": "scheduling", "hasAccess": true}, {"name": "followup", "hasAccess": true}, {"name": "tracking", "hasAccess": true}]}]}""")
    }

    @After
    fun tearDown() = ComposeTestSupport.stop(gmail)

    private fun user(): BackendState.User {
        val state = BackendServer.shared.state
        val users = state.javaClass.getDeclaredField("users").apply { isAccessible = true }.get(state) as Map<*, *>
        return users[EVE] as BackendState.User
    }

    /** Picks "tomorrow morning" in the time picker the app has just opened. */
    private fun pickTomorrowMorning(activity: ComposeActivity) {
        waitFor { (activity.supportFragmentManager.findFragmentByTag("schedule_dialog") as? DialogFragment)?.view != null }
        activity.supportFragmentManager.findFragmentByTag("schedule_dialog")!!.requireView().findViewById<View>(R.id.llTomorrowMorning).performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("schedule_dialog") == null }
    }

    /** A new mail to bob with [subject], as the user types it. */
    private fun compose(subject: String): ComposeActivity {
        val activity = Robolectric.buildActivity(ComposeActivity::class.java,
            Intent().setClass(RuntimeEnvironment.getApplication(), ComposeActivity::class.java)).setup().get()
        val input = activity.findViewById<RecipientsSelector>(R.id.rsTo).findViewById<AutoCompleteTextView>(R.id.actvRecipients)
        input.setText("bob@acme.test")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        activity.findViewById<EditText>(R.id.etSubject).setText(subject)
        return activity
    }

    @Test
    fun discardRemovesTheUploadedDraft() {
        val activity = compose("Never mind")
        waitFor(60_000) { gmail.mailbox(EVE).drafts.isNotEmpty() && androidx.lifecycle.ViewModelProvider(activity).get(com.teltador.app.ui.viewModel.compose.ComposeViewModel::class.java).draft.draftId != null }
        shadowOf(activity).clickMenuItem(R.id.miDiscardDraft)
        waitFor(60_000) { gmail.mailbox(EVE).drafts.isEmpty() }
        assertTrue(gmail.mailbox(EVE).messages.values.none { "DRAFT" in it.labelIds || "SENT" in it.labelIds })
    }

    @Test
    fun scheduledSendWithFollowUpIsRecordedByTheBackendAndNotSentNow() {
        val activity = compose("Later")

        waitFor { activity.findViewById<View>(R.id.iMenuIconSchedule)?.isShown == true }
        activity.findViewById<View>(R.id.iMenuIconSchedule).performClick()
        pickTomorrowMorning(activity)

        waitFor { activity.findViewById<FabWithLabelView>(R.id.sdai_follow_up) != null }
        activity.findViewById<SpeedDialView>(R.id.sdvActions).open()
        activity.findViewById<FabWithLabelView>(R.id.sdai_follow_up).fab.performClick()
        pickTomorrowMorning(activity)

        waitFor { activity.findViewById<View>(R.id.iMenuIconSend).isEnabled }
        activity.findViewById<View>(R.id.iMenuIconSend).performClick()
        runCatching { waitFor(60_000) { user().schedules.isNotEmpty() && user().snoozes.isNotEmpty() } }
        assertTrue("schedules=${user().schedules} snoozes=${user().snoozes} drafts=${gmail.mailbox(EVE).messages.values.map { it.labelIds }} work=" +
            androidx.work.WorkManager.getInstance(activity).getWorkInfosByTag("draft_upload_worker").get().map { it.state } +
            androidx.work.WorkManager.getInstance(activity).getWorkInfosByTag("sending_draft_worker").get().map { it.state },
            user().schedules.isNotEmpty() && user().snoozes.isNotEmpty())
        assertTrue(gmail.mailbox(EVE).messages.values.none { "SENT" in it.labelIds })
    }
}
