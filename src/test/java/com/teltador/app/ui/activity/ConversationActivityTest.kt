package com.teltador.app.ui.activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.ui.SignedInTeam
import com.teltador.app.ui.SignedInTeam.BOB
import com.teltador.app.ui.SignedInTeam.ME
import com.teltador.app.ui.SignedInTeam.waitFor
import com.teltador.stubs.gmail.GmailServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 9: a thread opened from its id shows its messages from the Gmail replacement and marks them read. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ConversationActivityTest {
    private lateinit var gmail: GmailServer

    @Before
    fun setUp() {
        gmail = GmailServer().start()
        System.setProperty("teltador.gmail.url", gmail.url)
        System.setProperty("teltador.signin.account", ME)
        gmail.seed("""{"accounts": [{"email": "$ME", "messages": [
            {"from": "Bob Ray <$BOB>", "to": "$ME", "subject": "Invoice", "text": "First, the invoice.",
             "date": 1700000000000, "labelIds": ["INBOX", "UNREAD"], "thread": "t"},
            {"from": "Bob Ray <$BOB>", "to": "$ME", "subject": "Re: Invoice", "text": "Second, paid?",
             "date": 1700000600000, "labelIds": ["INBOX", "UNREAD"], "thread": "t"}]}]}""")
        SignedInTeam.signIn()
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseActivity.TELTADOR_PREFERENCES, 0).edit()
            .putBoolean(BaseActivity.HAVE_CURRENT_USER_SHARED_PREFERENCES, true).commit()
    }

    @After
    fun tearDown() = gmail.stop()

    @Test
    fun showsTheMessagesAndMarksThemRead() {
        val threadId = gmail.mailbox(ME).messages.values.first().threadId
        val activity = Robolectric.buildActivity(ConversationActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ConversationActivity::class.java).putExtra("threadId", threadId)).setup().get()

        fun list() = activity.findViewById<RecyclerView?>(R.id.rvConversation)
        fun rowTexts(id: Int) = list()?.let { rv -> (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView?>(id)?.text?.toString() } }
        try { waitFor { rowTexts(R.id.tvSenderName)?.size == 2 } } finally {
            fun dump(v: View, d: String) { println(d + v.javaClass.simpleName + " id=" + (runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("-")) + " vis=" + v.visibility + " " + v.width + "x" + v.height + ((v as? TextView)?.text?.let { " '" + it + "'" } ?: "")); (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).forEach { dump(g.getChildAt(it), d + "  ") } } }
            dump(activity.window.decorView, "DBG ")
            println("DBG msgs=" + kotlin.runCatching { com.teltador.app.repository.thread.MessageRepository.getInstance().getMessages(threadId).size })
        }
        assertEquals(listOf("Bob Ray", "Bob Ray"), rowTexts(R.id.tvSenderName))

        waitFor { gmail.mailbox(ME).messages.values.none { "UNREAD" in it.labelIds } }
    }
}
