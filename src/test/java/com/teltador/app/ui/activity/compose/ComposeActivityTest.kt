package com.teltador.app.ui.activity.compose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.AutoCompleteTextView
import com.teltador.app.R
import com.teltador.app.ui.activity.compose.ComposeTestSupport.gmail
import com.teltador.app.ui.activity.compose.ComposeTestSupport.waitFor
import com.teltador.app.ui.adapter.compose.RecipientAdapter
import com.teltador.app.ui.components.AttachmentList
import com.teltador.app.ui.components.RecipientsSelector
import com.teltador.app.repository.SettingsRepository
import kotlinx.coroutines.runBlocking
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

/** Jobs 14 and 24: a mail written in ComposeActivity goes out through the draft workers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EditorWebViewShadow::class])
class ComposeActivityTest {

    @Before
    fun setUp() {
        ComposeTestSupport.backend.seed("""{"teams": [{"id": "acme", "admin": "ann@acme.test"}],
            "users": [{"email": "ann@acme.test", "firstName": "Ann", "lastName": "Lee", "team": "acme", "plan": "pro",
                       "aliases": [{"emailAddress": "ann@acme.test", "signature": "Ann from Acme"}]}],
            "plans": [{"name": "pro", "features": []}]}""")
        gmail.seed("""{"accounts": [{"email": "ann@acme.test", "messages": [{"from": "Carl Diaz <carl@acme.test>",
            "to": "ann@acme.test", "subject": "Lunch", "text": "Tomorrow?", "labelIds": ["INBOX"]}]}]}""")
        ComposeTestSupport.signIn(RuntimeEnvironment.getApplication(), "ann@acme.test")
        // The alias's own signature, not the app's (signature settings).
        runBlocking {
            val settings = SettingsRepository.instance.getOfCurrentUser()!!
            settings.mobileSettings.signature.enabled = false
            SettingsRepository.instance.insert(settings)
        }
    }

    @Test
    fun mailtoMailWithPickedRecipientSignatureAndAttachmentIsSent() {
        val app = RuntimeEnvironment.getApplication()
        val file = TestFilesProvider.add("notes.txt", "Agenda: budget")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:bob@acme.test?subject=Hello&body=Hi%20Bob"))
            .setClass(app, ComposeActivity::class.java)
        val activity = Robolectric.buildActivity(ComposeActivity::class.java, intent).setup().get()
        val rsTo = activity.findViewById<RecipientsSelector>(R.id.rsTo)!!
        waitFor { rsTo.hasRecipients() }
        waitFor { ComposeTestSupport.body(activity).contains("Ann from Acme") }

        // Carl is offered once the search has found him in the mailbox, and is picked.
        val input = rsTo.findViewById<AutoCompleteTextView>(R.id.actvRecipients)!!
        input.setText("carl")
        val adapter = input.adapter as RecipientAdapter
        waitFor { adapter.allRecipients.any { it.email == "carl@acme.test" } }
        input.setText("carl")
        waitFor { input.adapter.count > 0 }
        input.onItemClickListener.onItemClick(null, null, 0, 0)
        waitFor { rsTo.selectedRecipients.size == 2 }

        activity.findViewById<View>(R.id.iMenuIconAttachment)!!.performClick()
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file))
        waitFor { activity.findViewById<AttachmentList>(R.id.alAttachments)!!.attachments?.size == 1 }

        waitFor { activity.findViewById<View>(R.id.iMenuIconSend)!!.isEnabled }
        activity.findViewById<View>(R.id.iMenuIconSend)!!.performClick()

        val box = gmail.mailbox("ann@acme.test")
        val t1 = System.currentTimeMillis(); waitFor { System.currentTimeMillis() - t1 > 8000 }
        println("DBG work=" + androidx.work.WorkManager.getInstance(activity).getWorkInfosByTag("draft_upload_worker").get().map { it.state.toString() + it.runAttemptCount })
        val cm = activity.getSystemService(android.net.ConnectivityManager::class.java)
        println("DBG net=" + cm.activeNetworkInfo + " caps=" + cm.getNetworkCapabilities(cm.activeNetwork))
        waitFor(60_000) { box.messages.values.any { "SENT" in it.labelIds } }
        val sent = box.messages.values.single { "SENT" in it.labelIds }
        assertEquals("Hello", sent.header("Subject"))
        assertTrue(sent.header("To")!!.contains("bob@acme.test") && sent.header("To")!!.contains("carl@acme.test"))
        assertTrue(sent.text.contains("Hi Bob") && sent.text.contains("Ann from Acme"))
        assertEquals(listOf("notes.txt"), sent.attachments.values.map { it.filename })
    }
}
