/*
 * Robolectric tests of the conversation screen, run against the Gmail and backend replacements.
 * setUp seeds a mailbox holding one two-message thread and a backend record that shares that
 * thread with Bob, then stores the current-user flag. Each test starts HomeActivity and taps the
 * thread. It then builds ConversationActivity from the intent Home started and uses idleUntil to
 * wait for both views and replacement state. The private helpers read the ConversationAdapter's
 * items, scroll rows into view, find dialogs by fragment tag and read the backend's shared-thread
 * record through reflection.
 */
package com.teltador.app.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView
import com.teltador.app.R
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.thread.message.ConversationPresence
import com.teltador.app.apis.model.thread.message.ConversationStatus
import com.teltador.app.apis.model.thread.message.ConversationTags
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.helpers.queue.releaseReplacements
import com.teltador.app.helpers.queue.signInToReplacements
import com.teltador.app.repository.conversation.SharedEmailUserRepository
import com.teltador.app.repository.thread.TrackerRepository
import com.teltador.app.ui.AppStart.backendUser
import com.teltador.app.ui.AppStart.idleUntil
import com.teltador.app.ui.AppStart.io
import com.teltador.app.ui.adapter.ThreadListAdapter
import com.teltador.app.ui.adapter.conversation.ConversationAdapter
import com.teltador.app.ui.dialog.DeleteNoteValidationDialog
import com.teltador.app.ui.dialog.conversation.SelectTicketTagDialog
import com.teltador.app.ui.dialog.sharing.AssignDialog
import com.teltador.app.ui.dialog.sharing.ConversationHistoryDialog
import com.teltador.app.ui.dialog.sharing.ShareDialog
import com.teltador.stubs.backend.BackendServer
import com.teltador.stubs.backend.BackendState
import com.teltador.stubs.gmail.GmailServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/**
 * The conversation screen, opened by tapping a thread on Home, against the Gmail and
 * backend replacements.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ConversationActivityTest {
    /**
     * Addresses of the signed-in user and two teammates, plus the attachment bytes; BOB and CY are
     * also the names the backend's shared record uses as member keys.
     */
    companion object {
        private const val ME = "conv@acme.test"
        private const val BOB = "bob@acme.test"
        private const val CY = "cy@acme.test"
        /**
         * 3000 generated bytes act as the PDF content. They are base64-encoded into the Gmail seed
         * and later compared with the downloaded file, so a single changed byte fails the first
         * test.
         */
        private val PDF = ByteArray(3000) { (it * 7 % 256).toByte() }
    }

    /**
     * Handle on the Gmail replacement, returned by signInToReplacements and passed to
     * releaseReplacements after each test.
     */
    private lateinit var gmail: GmailServer

    /**
     * runBlocking returns only when the whole set-up block has finished, so every test starts with
     * both replacements seeded and signed in.
     */
    @Before
    fun setUp() = runBlocking {
        System.setProperty("teltador.signin.account", ME)
        // The lambda gets the seeded Gmail server, so the backend seed can embed the thread id
        // Gmail gave the messages. Both messages use "thread": "t", so first() yields that
        // thread's id whichever message it is. The dates differ by 600000 ms, which makes "Re:
        // Invoice" the newer message, and only that message carries the Unassigned label.
        gmail = signInToReplacements(ME, """{"accounts": [{"email": "$ME", "labels": [{"name": "Teltador/Shared/Unassigned"},
            {"name": "Teltador/Shared/Pending"}, {"name": "Teltador/Shared/Closed"}], "messages": [
            {"from": "Bob Ray <$BOB>", "to": "$ME", "subject": "Invoice", "text": "First, the invoice.",
             "date": 1700000000000, "labelIds": ["INBOX", "UNREAD"], "thread": "t",
             "attachments": [{"filename": "invoice.pdf", "mimeType": "application/pdf",
                              "base64": "${java.util.Base64.getEncoder().encodeToString(PDF)}"}]},
            {"from": "Bob Ray <$BOB>", "to": "$ME", "subject": "Re: Invoice", "text": "Second, paid? <$BOB>",
             "date": 1700000600000, "labelIds": ["INBOX", "UNREAD", "Teltador/Shared/Unassigned"], "thread": "t"}]}]}""") { gmail ->
            """{"teams": [{"id": "acme", "admin": "$ME"}],
                "users": [{"email": "$ME", "firstName": "Ann", "lastName": "Lee", "team": "acme", "plan": "pro",
                           "settings": {"notes": {"enabled": true}, "receipts": {"enabled": true}, "assignEmail": {"enabled": true}}},
                          {"email": "$BOB", "firstName": "Bob", "lastName": "Ray", "team": "acme", "plan": "pro"},
                          {"email": "$CY", "firstName": "Cy", "lastName": "Moe", "team": "acme", "plan": "pro"}],
                "plans": [{"name": "pro", "features": [{"name": "notes", "hasAccess": true, "limitation": 50},
                    {"name": "assignment", "hasAccess": true}, {"name": "trackingStatistics", "hasAccess": true}]}],
                "sharedEmails": [{"owner": "$ME", "threadId": "${gmail.mailbox(ME).messages.values.first().threadId}",
                    "subject": "Invoice", "members": ["$BOB"], "sharingType": "assignment"}]}"""
        }
        // commit() writes synchronously, so the flag is stored before any test builds
        // HomeActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseActivity.TELTADOR_PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(BaseActivity.HAVE_CURRENT_USER_SHARED_PREFERENCES, true).commit()
        // runBlocking returns its block's last value; ending with Unit gives setUp a Unit (void)
        // result, which JUnit needs of a @Before method.
        Unit
    }

    @After
    fun tearDown() {
        // Releases the Gmail and backend replacements so the next test seeds fresh ones.
        releaseReplacements(gmail)
    }

    @Test
    fun aThreadTappedOnHomeShowsItsMessagesMarksThemReadAndOpensTheAttachment() {
        // Opens the thread by the subject of its last message, which is the newer "Re: Invoice".
        val conversation = openFromHome("Re: Invoice")
        // Both seeded messages must be in the adapter and the list shown before rows are read;
        // findViewById may return null while the layout is still inflating.
        idleUntil { conversation.findViewById<RecyclerView?>(R.id.rvConversation)?.let { messages(it).size == 2 && it.visibility == View.VISIBLE } == true }
        val rv = conversation.findViewById<RecyclerView>(R.id.rvConversation)
        // Sender, date and body of the newest message, which is expanded.
        val newest = holderOf(rv, messages(rv)[1]).itemView
        assertEquals("Bob Ray", newest.findViewById<TextView>(R.id.tvSenderName).text.toString())
        assertTrue(newest.findViewById<TextView>(R.id.tvSnippet)?.text.toString().isNotEmpty())
        // The plain-text body keeps its angle-bracketed address as text, not as a tag.
        assertTrue(org.jsoup.Jsoup.parse(messages(rv)[1].html.orEmpty()).text().contains("paid? <$BOB>"))
        // Opening the conversation must clear UNREAD on every message of the thread in the Gmail
        // replacement, not only in the app.
        idleUntil { gmail.mailbox(ME).messages.values.none { "UNREAD" in it.labelIds } }

        // A tap expands the older message, a second one collapses it.
        val older = messages(rv)[0]
        // holderOf is called again after each tap because the adapter can rebind the row once
        // isExpanded changes.
        holderOf(rv, older).itemView.findViewById<View>(R.id.llMessageHeader).performClick()
        idleUntil { messages(rv)[0].isExpanded }
        holderOf(rv, messages(rv)[0]).itemView.findViewById<View>(R.id.llMessageHeader).performClick()
        idleUntil { !messages(rv)[0].isExpanded }

        // A tap on the recipients shows the details: the sender's address.
        holderOf(rv, messages(rv)[1]).itemView.findViewById<View>(R.id.llReceiver).performClick()
        // The recipients' details show the bare sender address, BOB, in tvFromEmail.
        idleUntil { holderOf(rv, messages(rv)[1]).itemView.findViewById<TextView>(R.id.tvFromEmail)?.text?.toString() == BOB }

        // The attachment is downloaded from Gmail byte for byte and opened in a viewer.
        val attachments = holderOf(rv, messages(rv)[0]).itemView.findViewById<RecyclerView>(R.id.alAttachments)
        // The attachment list is nested in the older message's row; the wait lasts until its first
        // row is bound with the file name.
        idleUntil { attachments.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tvAttachmentName)?.text == "invoice.pdf" }
        attachments.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Passing null as the class matches an intent with no component, because null == null.
        // That is the implicit ACTION_VIEW intent used for the viewer.
        val viewer = nextStarted(conversation, null)
        // Action and MIME type are compared as one pair, so a failure shows both values.
        assertEquals(Intent.ACTION_VIEW to "application/pdf", viewer.action to viewer.type)
        // The download is expected in the app's external Downloads directory under the
        // attachment's own file name.
        val file = java.io.File(conversation.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "invoice.pdf")
        assertArrayEquals(PDF, file.readBytes())
    }

    @Test
    fun aSharedThreadGoesPendingThenClosedGetsATagAndListsItsHistory() {
        // Waits for the messages and returns the conversation list for this test.
        val rv = conversationList(openFromHome("Re: Invoice"))
        val threadId = gmail.mailbox(ME).messages.values.first().threadId
        // A label counts as on the thread when any of the thread's messages carries it, so the
        // labels of all messages are merged into one set.
        fun labelsOfThread() = gmail.mailbox(ME).threadMessages(threadId).flatMap { it.labelIds }.toSet()
        // Label ids are assigned by the Gmail replacement, so they are looked up by name; first()
        // throws if no label has that name.
        fun labelId(name: String) = gmail.mailbox(ME).labels.values.first { it.name == name }.id
        // Opens the status card's popup and fires the menu item directly on the last popup
        // Robolectric recorded, because a shown popup can't be tapped.
        fun changeStatus(item: Int) {
            holderOf(rv, items(rv).first { it is ConversationStatus }).itemView.findViewById<View>(R.id.card_status).performClick()
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
        }
        // The status item must exist before changeStatus looks for its row.
        idleUntil { items(rv).any { it is ConversationStatus } }

        changeStatus(R.id.item_pending)
        // Pending must reach both the backend record and Gmail, where it shows as the Pending
        // label.
        idleUntil { shared().status == "pending" && labelId("Teltador/Shared/Pending") in labelsOfThread() }
        // Moving to pending also removes the Unassigned label from every message of the thread.
        assertFalse(labelId("Teltador/Shared/Unassigned") in labelsOfThread())
        // The adapter's status item must show PENDING before close is chosen, so the next popup
        // starts from the updated status.
        idleUntil { (items(rv).first { it is ConversationStatus } as ConversationStatus).threadAssignment.currentStatus == ThreadAssignment.TicketStatus.PENDING }
        changeStatus(R.id.item_close)
        // Closing likewise sets the backend status and adds the Closed label.
        idleUntil { shared().status == "closed" && labelId("Teltador/Shared/Closed") in labelsOfThread() }

        // A tag typed in the tag dialog is created, assigned and shown as a chip.
        val tags = items(rv).first { it is ConversationTags }
        (holderOf(rv, tags).itemView as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        // The click above goes to the last child of the tags row, which opens this dialog.
        val dialog = shownDialog<SelectTicketTagDialog>(conversation(rv), "select_ticket_tag_dialog")
        // No tag named billing is seeded, so the search offers a row that creates it.
        dialog.requireView().findViewById<EditText>(R.id.edit_search).setText("billing")
        val tagList = dialog.requireView().findViewById<RecyclerView>(R.id.recycler_tags)
        // The create row appears only after the dialog has filtered on the typed text.
        idleUntil { rowWith(tagList, R.id.text_create_tag) != null }
        rowWith(tagList, R.id.text_create_tag)!!.performClick()
        // The new tag holds a temporary id until the dialog has fetched the tags again.
        idleUntil { shared().tagIds.size == 1 && (items(rv).first { it is ConversationTags } as ConversationTags).tags.singleOrNull()?.tagId?.let { it != "-" } == true }
        // Closing the dialog lets the tags row render the chip.
        dialog.requireView().findViewById<View>(R.id.button_done).performClick()
        idleUntil { chipClose(rv, "billing") != null }
        // The chip's close button removes the tag from the thread.
        chipClose(rv, "billing")!!.performClick()
        // Removal must clear the backend's tag ids and the chip itself.
        idleUntil { shared().tagIds.isEmpty() && chipClose(rv, "billing") == null }

        // The history lists both status changes.
        holderOf(rv, items(rv).first { it is ConversationStatus }).itemView.performClick()
        // A tap on the status card body, not its status button, opens the history dialog.
        val history = shownDialog<ConversationHistoryDialog>(conversation(rv), "conversation_history_dialog")
        // Two activities, pending then closed; the tag changes add no rows here.
        idleUntil { history.view?.findViewById<RecyclerView>(R.id.rvActivities)?.adapter?.itemCount == 2 }
    }

    @Test
    fun aSharedThreadIsAssignedThenSharedFromTheToolbar() {
        // This test starts from Home like the others so that the toolbar and assignee views are
        // set up.
        val conversation = openFromHome("Re: Invoice")
        // Called only to wait until the messages are loaded and shown.
        conversationList(conversation)
        val assignee = conversation.findViewById<View>(R.id.llAssignee)
        // The assignee control is hidden until the shared thread's assignment data has loaded.
        idleUntil { assignee.visibility == View.VISIBLE }
        assignee.performClick()
        val assign = shownDialog<AssignDialog>(conversation, "assign_dialog")
        // In the assign dialog a member is picked by their display name.
        pickMember(assign, "Bob Ray")
        assign.requireView().findViewById<View>(R.id.btnDone).performClick()
        // The backend record must name Bob as assignee after Done.
        idleUntil { shared().assignee == BOB }

        val menu = conversation.findViewById<Toolbar>(R.id.tbAction).menu
        // The share item becomes visible only after the toolbar menu has been updated for a shared
        // thread.
        idleUntil { menu.findItem(R.id.miShareItem)?.isVisible == true }
        // The share dialog checks whom the thread is shared with again, and that list replaces
        // the picks made before it arrives: the stored list is cleared, and Bob's row shown locked
        // by the dialog's own fetch before Cy is picked.
        val threadId = gmail.mailbox(ME).messages.values.first().threadId
        // io runs the block off the main thread. Deleting this thread's stored shared users
        // ensures that Bob's locked row can only come from the dialog's own fetch.
        io { SharedEmailUserRepository.instance.run { deleteAll(getOfThreadId(threadId)) } }
        menu.performIdentifierAction(R.id.miShareItem, 0)
        val share = shownDialog<ShareDialog>(conversation, "share_dialog")
        // A member the thread is already shared with is shown checked and disabled, so he can't be
        // unticked.
        idleUntil { memberRow(share, "Bob Ray")?.findViewById<CompoundButton>(R.id.cbSelectedTeamMember)?.let { it.isChecked && !it.isEnabled } == true }
        pickMember(share, "Cy Moe")
        share.requireView().findViewById<View>(R.id.btnDone).performClick()
        // The backend's threadIds map is keyed by member email, so sharing with Cy adds a key for
        // CY.
        idleUntil { CY in shared().threadIds }
    }

    @Test
    fun aNoteWithAMentionIsAddedListedThenDeletedAndAnEmptyOneIsNotSent() {
        val conversation = openFromHome("Re: Invoice")
        // Selects the notes tab and returns its list.
        val notes = openTab<RecyclerView>(conversation, R.id.rvNotes)
        // The list's grandparent is the tab page, which also holds the note input and the send
        // button.
        val tab = notes.parent.parent as View
        val input = tab.findViewById<SocialAutoCompleteTextView>(R.id.sactvNote)
        val send = tab.findViewById<View>(R.id.iAddNote)
        // An empty note can't be sent: the send button takes no taps.
        idle()
        // idle() first, so the tab has finished binding before the send button's state is checked.
        assertFalse(send.isClickable)

        // '@Bo' offers Bob alone; he is picked from the list (Robolectric shows no drop-down, so
        // the pick is its item click and the rest of his name is typed).
        idleUntil { input.adapter != null }
        input.requestFocus()
        // Inserting one character at a time at the cursor lets the mention filter see each partial
        // text, as with real typing.
        type(input, "Please check @Bo")
        // Among Ann, Bob and Cy only Bob matches "@Bo", so the suggestion list holds exactly one
        // entry.
        idleUntil { input.adapter.count == 1 }
        // Picks suggestion 0 through the listener; the parent and view are null because no
        // drop-down exists.
        input.onItemClickListener.onItemClick(null, null, 0, 0)
        type(input, "b Ray today")
        // Once text is present the send button accepts taps.
        assertTrue(send.isClickable)
        send.performClick()
        // Exactly one note is stored by the backend for the shared thread.
        idleUntil { shared().notes.size == 1 }
        // The stored body keeps the mention as markup with the selected-mention class, followed by
        // the text typed after it.
        assertTrue(shared().notes.single().body.contains("teltador-suggest-mention--selected\">@Bob Ray</span> today"))
        // Only rows that have a note body count; this skips any other rows in the list.
        fun noteRow() = (0 until notes.childCount).map { notes.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tvNoteBody) != null }
        idleUntil { noteRow()?.findViewById<TextView>(R.id.tvNoteBody)?.text?.contains("today") == true }

        // A teammate's note arrives live, dated now as the user's is (both read "… ago", not a day of 1970); then he deletes it.
        BackendServer.shared.state.createNote(backendUser(BOB), json("""{"note": {"threadId": "${shared().threadIds[BOB]}", "body": "Done"}}"""))
        // Collects the "created" text of each bound note row; rows without that view are dropped.
        fun dates() = (0 until notes.childCount).mapNotNull { notes.getChildAt(it).findViewById<TextView>(R.id.tvNoteCreated)?.text?.toString() }
        // Bob's note, created directly in the backend, must reach the list without a refresh.
        idleUntil { dates().size == 2 }
        // The message shows the dates list if a row reads anything other than a relative "… ago"
        // time.
        assertTrue(dates().toString(), dates().all { it.endsWith(" ago") })
        // Bob's note is the last one, because it was created after the user's own.
        BackendServer.shared.state.deleteNote(backendUser(BOB), shared().threadIds[BOB]!!, shared().notes.last().noteId)
        // The live deletion must remove his row, leaving the user's note alone.
        idleUntil { dates().size == 1 }

        // A long press on one's own note asks, then deletes it.
        noteRow()!!.findViewById<View>(R.id.llNoteContainer).performLongClick()
        // A long press on the user's own note opens the confirmation dialog.
        val dialog = shownDialog<DeleteNoteValidationDialog>(conversation, "delete_note_dialog")
        dialog.requireView().findViewById<View>(R.id.btnDelete).performClick()
        // Confirming must clear the backend notes and the row.
        idleUntil { shared().notes.isEmpty() && noteRow() == null }
    }

    @Test
    fun theActivityTabListsTheOpensOfATrackedThreadAndMutesThem() {
        // The thread's first message is tracked; its Gmail id and thread id go into the tracker.
        val (messageId, message) = gmail.mailbox(ME).messages.entries.first()
        val me = backendUser(ME)
        // Tracker tr1 is saved for the signed-in user on that message.
        BackendServer.shared.state.saveTracker(me, json("""{"id": "tr1", "threadId": "${message.threadId}", "messageId": "$messageId"}"""))
        // Records one open of tr1 by Bob, which the activity tab should list.
        BackendServer.shared.state.recordOpen(json("""{"trackerId": "tr1", "emailAddress": "$BOB", "name": "Bob Ray"}"""))
        // The conversation has an activity tab once Home has fetched the trackers: pulled down, the
        // list fetches them again (its first fetch may run before the settings are read).
        var refreshed = false
        // openFromHome calls this on every wait poll. The refreshed flag ensures the list is
        // pulled down only once, and then the wait continues until the tracker repository knows
        // the thread is tracked.
        val conversation = openFromHome("Re: Invoice") { home ->
            if (!refreshed) refreshed = pullToRefresh(home)
            // As the lambda's last expression, this result decides whether Home is ready to be
            // tapped.
            io { TrackerRepository.instance.threadIdHaveTracker(message.threadId) }
        }
        // Selects the tab holding the opens list, which exists only for a tracked thread.
        val opens = openTab<RecyclerView>(conversation, R.id.rvOpens)
        // The open's row shows the name recorded with it.
        idleUntil { rowWith(opens, R.id.tvOpenName)?.findViewById<TextView>(R.id.tvOpenName)?.text == "Bob Ray" }
        // The row's mute control acts on the tracker.
        rowWith(opens, R.id.tvMuteUnMuteNotifications)!!.findViewById<View>(R.id.tvMuteUnMuteNotifications).performClick()
        // single() also asserts that the user has exactly one tracker on the backend.
        idleUntil { me.trackers.single().mute }
    }

    @Test
    fun aTeammateWritingOnTheSharedThreadShowsOnTheConversation() {
        val threadId = gmail.mailbox(ME).messages.values.first().threadId
        // true starts Bob's writing presence on the thread before the conversation opens; the same
        // call with false ends it later.
        BackendServer.shared.state.presence(backendUser(BOB), json("""{"threadId": "$threadId", "action": "writing"}"""), true)
        val rv = conversationList(openFromHome("Re: Invoice"))
        // The presence item is added to the adapter once the backend's presence has been read.
        idleUntil { items(rv).any { it is ConversationPresence } }
        val row = holderOf(rv, items(rv).first { it is ConversationPresence }).itemView
        // The presence text is built from Bob's name and the writing action.
        assertEquals("Bob Ray is writing…", row.findViewById<TextView>(R.id.text_presence).text.toString())

        // The toolbar's presence avatar shows him; a tap lists him in the presence dialog.
        val conversation = conversation(rv)
        // The toolbar avatar becomes visible only while someone is present.
        idleUntil { conversation.findViewById<View?>(R.id.flPresence)?.visibility == View.VISIBLE }
        conversation.findViewById<View>(R.id.flPresence).performClick()
        // The presence dialog belongs to the toolbar fragment's child fragment manager, so
        // shownDialog, which searches the activity's manager, can't find it.
        val toolbar = conversation.supportFragmentManager.findFragmentById(R.id.frgToolbarAction)!!
        // Waits until the dialog is added and its view created.
        idleUntil { toolbar.childFragmentManager.findFragmentByTag("presence_dialog")?.view != null }
        val dialog = toolbar.childFragmentManager.findFragmentByTag("presence_dialog")!!.requireView()
        val list = dialog.findViewById<RecyclerView>(R.id.rvPresences)
        // The dialog lists Bob with the same text as the conversation row.
        idleUntil { rowWith(list, R.id.tvPresence)?.findViewById<TextView>(R.id.tvPresence)?.text?.toString() == "Bob Ray is writing…" }
        dialog.findViewById<View>(R.id.btnClose).performClick()
        // Close must remove the fragment, not just hide it.
        idleUntil { toolbar.childFragmentManager.findFragmentByTag("presence_dialog") == null }

        // Once he leaves, the avatar hides again.
        BackendServer.shared.state.presence(backendUser(BOB), json("""{"threadId": "$threadId", "action": "writing"}"""), false)
        // The avatar is set to GONE, not just INVISIBLE, once no one is present.
        idleUntil { conversation.findViewById<View>(R.id.flPresence).visibility == View.GONE }
    }

    /**
     * Parses text into the JsonObject the backend state methods take; asJsonObject throws if the
     * text is not an object.
     */
    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    /** Selects the tab holding the view [id] and returns that view. */
    private fun <T : View> openTab(conversation: ConversationActivity, id: Int): T {
        // Waits for the tab bar to show more than one tab, since the tabs are added once the
        // conversation has loaded.
        val tabs = conversation.findViewById<TabLayout>(R.id.tlConversation)
        idleUntil { tabs.visibility == View.VISIBLE && tabs.tabCount > 1 }
        val pager = conversation.findViewById<ViewPager2>(R.id.vpConversation)
        // Tries each tab in turn. ViewPager2's only child is its internal RecyclerView, and page i
        // is that list's holder at position i; the loop returns the first page containing the
        // view.
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)!!.select()
            idle()
            val found = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i)?.itemView?.findViewById<T>(id)
            if (found != null) return found
        }
        // Reached only if no page holds a view with that id.
        throw AssertionError("no tab holds that view")
    }

    /** Pulls the home screen's thread list down, as to refresh it. */
    private fun pullToRefresh(home: HomeActivity): Boolean {
        // Pulls the list down so it is refreshed.
        val layout = home.findViewById<SwipeRefreshLayout>(R.id.srlRefreshThreadsList)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Returns true so the caller's refreshed flag records that the refresh ran.
        return true
    }

    /** Types at the cursor, one key at a time. */
    private fun type(input: EditText, text: String) = text.forEach { input.text.insert(input.selectionEnd, it.toString()) }

    /**
     * Runs every task already posted to the main looper, without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only rows currently attached to the list are searched, so a member whose row is not laid out
     * gives null.
     */
    private fun memberRow(dialog: Fragment, name: String): View? {
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.rvShareTeamMembers)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tvTeamMemberDisplayName)?.text == name }
    }

    /**
     * Waits for the row, taps it, then waits until its radio button (assign dialog) or its
     * checkbox (share dialog) is checked.
     */
    private fun pickMember(dialog: Fragment, name: String) {
        fun row() = memberRow(dialog, name)
        idleUntil { row() != null }
        row()!!.performClick()
        idleUntil { row()?.let { it.findViewById<CompoundButton>(R.id.rbSelectedTeamMember).isChecked || it.findViewById<CompoundButton>(R.id.cbSelectedTeamMember).isChecked } == true }
    }

    /**
     * The conversation list's context is the activity itself, which lets helpers get back to it
     * from the list.
     */
    private fun conversation(rv: RecyclerView) = rv.context as ConversationActivity

    /**
     * Waits until the fragment with that tag exists and has a view. The reified cast then throws
     * if it is not a T.
     */
    private inline fun <reified T : Fragment> shownDialog(activity: ConversationActivity, tag: String): T {
        idleUntil { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(tag) as T
    }

    /**
     * Returns the first attached row that has a view with id, or null, so it can be polled inside
     * idleUntil.
     */
    private fun rowWith(rv: RecyclerView, id: Int) =
        (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<View>(id) != null }

    /** The remove button of the tag chip named [name] in the conversation's tags row. */
    private fun chipClose(rv: RecyclerView, name: String): View? {
        // Returns null rather than throwing while the tags item is missing or its row is not
        // bound, so callers can poll.
        val tags = items(rv).firstOrNull { it is ConversationTags } ?: return null
        // The tags row is looked up by the item's adapter position; the cast gives null if the row
        // is not a ViewGroup.
        val row = rv.findViewHolderForAdapterPosition(items(rv).indexOf(tags))?.itemView as? ViewGroup ?: return null
        return (0 until row.childCount).map { row.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.text_tag_name)?.text == name }?.findViewById(R.id.image_close)
    }

    /** The backend replacement's record of the shared thread. */
    private fun shared(): BackendState.Shared {
        // Reads the state's private shared map by reflection.
        val state = BackendServer.shared.state
        val shared = state.javaClass.getDeclaredField("shared").apply { isAccessible = true }.get(state) as Map<*, *>
        // single() throws unless exactly one shared-thread record exists, and setUp seeds only
        // one.
        return shared.values.filterIsInstance<BackendState.Shared>().single()
    }

    private fun conversationList(conversation: ConversationActivity): RecyclerView {
        // Waits for at least one message and a visible list before returning it.
        idleUntil { conversation.findViewById<RecyclerView?>(R.id.rvConversation)?.let { messages(it).isNotEmpty() && it.visibility == View.VISIBLE } == true }
        return conversation.findViewById(R.id.rvConversation)
    }

    /**
     * Empty until the adapter is set and is a ConversationAdapter, so it is safe to call inside
     * waits.
     */
    private fun items(rv: RecyclerView) = (rv.adapter as? ConversationAdapter)?.getItems().orEmpty()

    /**
     * Only the Message items, in adapter order; status, tags and presence items are left out.
     */
    private fun messages(rv: RecyclerView) =
        (rv.adapter as? ConversationAdapter)?.getItems().orEmpty().filterIsInstance<Message>()

    private fun holderOf(rv: RecyclerView, item: Any): RecyclerView.ViewHolder {
        // The position is found with indexOf, which uses equals on the adapter's items.
        val position = (rv.adapter as ConversationAdapter).getItems().indexOf(item)
        // RecyclerView binds only rows near the screen, so the list is scrolled to the position
        // before its holder is looked up.
        rv.scrollToPosition(position)
        idleUntil { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!
    }

    /** Starts Home signed in, taps the thread whose last subject is [subject] once [ready] holds and starts what it opens. */
    private fun openFromHome(subject: String, ready: (HomeActivity) -> Boolean = { true }): ConversationActivity {
        // setup() takes Home through create, start, resume and visible, which starts loading the
        // thread list.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val rv = home.findViewById<RecyclerView>(R.id.rvThreadList)
        // The position is computed again on each call, since the list can change order while it
        // loads; it is -1 while no thread has that last subject.
        fun position() = (rv.adapter as ThreadListAdapter).getItems().indexOfFirst { (it as? Thread)?.lastMessage?.getSubject() == subject }
        // Waits until the thread is listed and bound and the caller's extra condition holds.
        idleUntil { position() >= 0 && rv.findViewHolderForAdapterPosition(position()) != null && ready(home) }
        // Taps the thread so that Home starts ConversationActivity.
        rv.findViewHolderForAdapterPosition(position())!!.itemView.performClick()
        // The activity in front has the window focus (the mention list shows only then).
        return Robolectric.buildActivity(ConversationActivity::class.java, nextStarted(home, ConversationActivity::class.java))
            .setup().windowFocusChanged(true).get()
    }

    /** The next activity of that class the app starts. */
    private fun nextStarted(activity: Activity, activityClass: Class<*>?): Intent {
        // Started intents are taken from the queue in order; any that don't match the class are
        // consumed and dropped.
        var intent: Intent? = null
        idleUntil {
            // break ends the drain when the queue is empty; idleUntil then runs the looper again
            // and retries.
            while (intent == null) {
                val next = shadowOf(activity).nextStartedActivity ?: break
                if (next.component?.className == activityClass?.name) intent = next
            }
            intent != null
        }
        // Non-null here, because idleUntil returns only once an intent has matched.
        return intent!!
    }

}
