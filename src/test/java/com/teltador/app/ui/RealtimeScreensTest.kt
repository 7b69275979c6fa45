/*
 * Checks that changes BOB makes through the backend reach the signed-in user's screens via
 * realtime database listeners, without a refresh. setUp seeds a stub Gmail mailbox with one
 * Invoice message and reads back its threadId. It then seeds the backend with that thread shared
 * to BOB, the team tag urgent, and the notes and assignment features. Each test waits until the
 * screens listen on the expected paths, records a change as BOB, then polls the views until the
 * change shows. rowOf and boundView find items by content because holders exist only for laid-out
 * positions.
 */
package com.teltador.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltador.app.R
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.message.ConversationStatus
import com.teltador.app.apis.model.thread.message.ConversationTags
import com.teltador.app.helpers.Md5
import com.teltador.app.ui.AppStart.backendUser
import com.teltador.app.ui.AppStart.idleUntil
import com.teltador.app.ui.AppStart.nextStarted
import com.teltador.app.ui.activity.ConversationActivity
import com.teltador.app.ui.activity.HomeActivity
import com.teltador.app.ui.adapter.ThreadListAdapter
import com.teltador.app.ui.adapter.conversation.ConversationAdapter
import com.teltador.stubs.backend.BackendServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Realtime changes on the screens: from the app's start, signed in, what a teammate does through the backend
 * replacement reaches Home and the open conversation through the realtime database, no refresh.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class RealtimeScreensTest {
    companion object {
        private const val ME = "rt@acme.test"
        private const val BOB = "bob@acme.test"
    }

    private lateinit var threadId: String

    @Before
    fun setUp() {
        AppStart.reset()
        // The message date is the current time minus 60 000 ms, so each run gets a fresh timestamp
        // one minute in the past.
        AppStart.gmail!!.seed("""{"accounts": [{"email": "$ME", "messages": [{"from": "Bob Ray <$BOB>", "to": "$ME",
            "subject": "Invoice", "text": "Paid?", "date": ${System.currentTimeMillis() - 60_000}, "labelIds": ["INBOX"]}]}]}""")
        // The Gmail stub assigns the thread id. It is read back here and reused in the backend
        // seed and in every change below.
        threadId = AppStart.gmail!!.mailbox(ME).messages.values.first().threadId
        BackendServer.shared.seed("""{"teams": [{"id": "acme", "admin": "$ME", "tags": [{"name": "urgent"}]}],
            "users": [{"email": "$ME", "firstName": "Rae", "lastName": "Tee", "team": "acme", "plan": "pro",
                       "settings": {"notes": {"enabled": true}, "assignEmail": {"enabled": true}}},
                      {"email": "$BOB", "firstName": "Bob", "lastName": "Ray", "picture": "http://127.0.0.1:9/bob.png", "team": "acme", "plan": "pro"}],
            "plans": [{"name": "pro", "features": [{"name": "notes", "hasAccess": true}, {"name": "assignment", "hasAccess": true}]}],
            "sharedEmails": [{"owner": "$ME", "threadId": "$threadId", "subject": "Invoice", "members": ["$BOB"], "sharingType": "assignment"}]}""")
    }

    @After
    fun tearDown() = AppStart.release()

    @Test
    fun aTeammatesNoteShowsOnTheThreadRowAndLightsTheLiveFeedBadge() {
        val home = AppStart.startSignedIn(ME)
        // Waits until the Invoice row is bound, so Home has loaded before the badge and listeners
        // are checked.
        rowOf(home)
        val badge = home.findViewById<View>(R.id.cvLiveFeedUnread)
        // Both the notes and livefeed roots must have listeners before BOB writes, and the badge
        // must start hidden.
        waitListening("notes", "realtime/livefeed")
        assertEquals(View.GONE, badge.visibility)

        // Bob notes the shared thread and mentions the user: the row shows one note, the badge lights.
        bob { createNote(it, json("""{"note": {"threadId": "$threadId", "body": "Call them", "mentioned": ["$ME"]}}""")) }
        // rowOf runs again on every poll because the row can be rebound to a different view when
        // the note arrives. The ?. allows for a row that has no count view yet.
        idleUntil { rowOf(home).findViewById<TextView>(R.id.tvNoteCount)?.text == "1" && badge.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, rowOf(home).findViewById<View>(R.id.llNote).visibility)
    }

    @Test
    fun aTeammatesAssignmentStatusAndTagShowOnTheOpenConversation() {
        val home = AppStart.startSignedIn(ME)
        rowOf(home).performClick()
        val conversation = Robolectric.buildActivity(ConversationActivity::class.java, nextStarted(home, ConversationActivity::class.java)).setup().get()
        // Reads the adapter again on each call and returns an empty list while the RecyclerView or
        // its adapter is missing, so it can be polled before the screen is ready.
        fun items() = (conversation.findViewById<RecyclerView?>(R.id.rvConversation)?.adapter as? ConversationAdapter)?.getItems().orEmpty()
        idleUntil { items().any { it is ConversationStatus } }
        val rv = conversation.findViewById<RecyclerView>(R.id.rvConversation)
        // Only the assignment root is needed here. The status and tag checks below rely on the
        // same listening screen.
        waitListening("realtime/assignment")

        bob { assign(it, json("""{"threadId": "$threadId", "assigneeEmail": "$BOB"}""")) }
        // The assignee name view may be absent or empty until the assignment lands. The test waits
        // for it to contain BOB's first name.
        idleUntil { conversation.findViewById<TextView>(R.id.tvAssigneeName)?.text?.contains("Bob") == true }

        bob { updateStatus(it, threadId, json("""{"status": "closed"}""")) }
        // After the thread is closed, the status row's text is expected to read as the mark-open
        // action. The item is looked up again on each poll because the adapter list can be
        // replaced.
        idleUntil { boundView(rv, items().first { it is ConversationStatus })?.findViewById<TextView>(R.id.text_status)?.text ==
            conversation.getString(R.string.conversation_status_mark_open) }

        bob { assignOrCreateTag(it, json("""{"threadId": "$threadId", "tagName": "urgent"}""")) }
        // The tags row is a ViewGroup with one child per tag. The wait ends when any child's name
        // view shows urgent.
        idleUntil { (boundView(rv, items().first { it is ConversationTags }) as? ViewGroup)?.let { tags ->
            (0 until tags.childCount).any { tags.getChildAt(it).findViewById<TextView>(R.id.text_tag_name)?.text == "urgent" } } == true }
    }

    /** Bob's change, recorded by the backend replacement as his app's call would. */
    private fun bob(change: com.teltador.stubs.backend.BackendState.(com.teltador.stubs.backend.BackendState.User) -> Unit) =
        BackendServer.shared.state.change(backendUser(BOB))

    /**
     * Uses a cast rather than asJsonObject, so text that is not a JSON object fails with
     * ClassCastException.
     */
    private fun json(text: String) = JsonParser.parseString(text) as JsonObject

    /** Waits until the screens' listeners are on the user's realtime paths, so a write is a change they hear. */
    private fun waitListening(vararg roots: String) {
        val database = FirebaseDatabase.getInstance()
        // Listener paths are keyed by Md5.encryption of the user's address, so the same key is
        // built here. The !! fails at once if it returns null.
        val key = Md5.encryption(ME)!!
        idleUntil {
            // Reads AppStart's listener list while holding the database object's monitor. Each
            // entry's first element is its path segments, joined with slashes.
            val paths = synchronized(database) { AppStart.realtimeListeners(database).map { it.first.joinToString("/") } }
            // A root counts only when some path starts with root/key/, that is, a listener below
            // the user's key. For example, notes/<key>/x matches the notes root.
            roots.all { root -> paths.any { it.startsWith("$root/$key/") } }
        }
    }

    private fun rowOf(home: HomeActivity): View {
        val rv = home.findViewById<RecyclerView>(R.id.rvThreadList)
        // Finds the Invoice thread by its last message subject rather than a fixed position.
        // indexOfFirst returns -1 while it is not loaded.
        fun position() = (rv.adapter as ThreadListAdapter).getItems().indexOfFirst { (it as? Thread)?.lastMessage?.getSubject() == "Invoice" }
        // The position is computed again on each check because the list can change while threads
        // load.
        idleUntil { position() >= 0 && rv.findViewHolderForAdapterPosition(position()) != null }
        return rv.findViewHolderForAdapterPosition(position())!!.itemView
    }

    private fun boundView(rv: RecyclerView, item: Any): View? {
        // indexOf matches with equals and gives -1 if the item is gone. After scrolling, the
        // holder may still be null until the next layout, so callers poll.
        val position = (rv.adapter as ConversationAdapter).getItems().indexOf(item)
        rv.scrollToPosition(position)
        return rv.findViewHolderForAdapterPosition(position)?.itemView
    }
}
