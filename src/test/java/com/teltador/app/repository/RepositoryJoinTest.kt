/*
 * Each test signs Ann in through signInToReplacements with a Gmail seed and a backend seed built
 * by team(), drives repository calls, then compares what Room holds with the Gmail replacement's
 * mailbox. The backend seed is built after Gmail is seeded, so it can name real Gmail thread ids.
 * tearDown stops the Gmail server and restores the URL properties.
 */
package com.teltador.app.repository

import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.label.SharedInboxLabelCount
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.helpers.queue.releaseReplacements
import com.teltador.app.helpers.queue.signInToReplacements
import com.teltador.app.repository.labels.LabelRepository
import com.teltador.app.repository.labels.SharedInboxLabelCountRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.stubs.gmail.GmailServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Through the repositories, against the replacement servers: a label's threads
 * with their assignments and notes, a created label listed with unread counts, a ticket status
 * change moving the thread's ticketing label and the shared-inbox counts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a sandbox of its own (see signInToReplacements)
class RepositoryJoinTest {
    private val user = "ann@acme.test"
    private val bob = "bob@acme.test"
    private lateinit var gmail: GmailServer

    /**
     * extra is spliced into the team object right after "admin", so it must begin with a comma.
     * sharedEmails must be a raw JSON array. The plan grants notes and assignment.
     */
    private fun team(extra: String = "", sharedEmails: String = "[]") =
        """{"teams": [{"id": "acme", "admin": "$user"$extra}],
            "users": [{"email": "$user", "firstName": "Ann", "lastName": "Lee", "team": "acme", "plan": "pro"},
                      {"email": "$bob", "firstName": "Bob", "lastName": "Ray", "picture": "https://pictures.test/bob.png", "team": "acme", "plan": "pro"}],
            "plans": [{"name": "pro", "features": [{"name": "notes", "hasAccess": true}, {"name": "assignment", "hasAccess": true}]}],
            "sharedEmails": $sharedEmails}"""

    /**
     * Looks only in Ann's mailbox; first throws if no message has that subject.
     */
    private fun threadIdOf(subject: String) =
        gmail.mailbox(user).messages.values.first { it.header("Subject") == subject }.threadId

    /**
     * Polls at most 100 times, 50 ms apart (about 5 s), and returns without failing, so callers
     * assert afterwards.
     */
    private suspend fun awaitTrue(condition: suspend () -> Boolean) {
        repeat(100) { if (!condition()) delay(50) }
    }

    @After
    fun tearDown() = releaseReplacements(gmail)

    @Test
    fun aLabelsThreadsAreSavedWithTheirAssignmentsAndNotes() = runBlocking {
        gmail = signInToReplacements(user, """{"accounts": [{"email": "$user", "messages": [
            {"from": "joe@y.test", "to": "$user", "subject": "Invoice", "text": "Please pay", "labelIds": ["INBOX"]},
            {"from": "sue@y.test", "to": "$user", "subject": "Lunch", "text": "Friday?", "labelIds": ["INBOX", "UNREAD"]}]}]}""") {
            // The assignment to Bob takes the thread of the mailbox's first message; the assignee
            // assertion expects that thread to be Invoice's.
            team(sharedEmails = """[{"owner": "$user", "threadId": "${it.mailbox(user).messages.values.first().threadId}",
                "subject": "Invoice", "members": ["$bob"], "sharingType": "assignment", "status": "open", "assignee": "$bob"}]""")
        }
        val invoice = threadIdOf("Invoice")
        val lunch = threadIdOf("Lunch")
        // The note is created and then all notes are deleted from Room, so the "Book a table"
        // asserted at the end has to come back through fetchThreadsData.
        NoteRepository.instance.createNote(lunch, "Book a table", "Lunch", emptyList(), emptyList())
        NoteRepository.instance.deleteAll(NoteRepository.instance.getAll())

        // Lists INBOX thread ids, then fetches and stores the full threads, then fetches their
        // assignments and notes.
        val threadIds = ThreadRepository.instance.fetchThreadList(listOf("INBOX"), null, null)!!.threads.map { it.id }
        ThreadRepository.instance.insertOrUpdateAll(ThreadRepository.instance.fetchFullThreadsForList(threadIds)!!)
        ThreadRepository.instance.fetchThreadsData(threadIds)

        assertEquals(setOf(invoice, lunch), ThreadRepository.instance.getByIds(threadIds)?.map { it.id }?.toSet())
        assertEquals(bob, ThreadAssignmentRepository.getInstance().getByThreadId(invoice)?.assignee?.email)
        assertEquals(listOf("Book a table"), NoteRepository.instance.getAllByThreadIds(listOf(lunch))?.map { it.body })
    }

    @Test
    fun aCreatedLabelIsListedWithTheUnreadCounts() = runBlocking {
        // Unread counts follow from the seed: Work has Plan and Report marked UNREAD, so 2; INBOX
        // has only Plan, so 1; Old carries no UNREAD.
        gmail = signInToReplacements(user, """{"accounts": [{"email": "$user", "labels": [{"name": "Work"}], "messages": [
            {"from": "joe@y.test", "to": "$user", "subject": "Plan", "text": "Q3", "labelIds": ["INBOX", "Work", "UNREAD"]},
            {"from": "sue@y.test", "to": "$user", "subject": "Report", "text": "Done", "labelIds": ["Work", "UNREAD"]},
            {"from": "sue@y.test", "to": "$user", "subject": "Old", "text": "Read", "labelIds": ["Work"]}]}]}""") { team() }

        val created = LabelRepository.instance.createLabel("Clients")
        // Joining fetchLabels refreshes Room's labels, including the new one, before getAll.
        LabelRepository.instance.fetchLabels().join()

        assertTrue(gmail.mailbox(user).labels.values.any { it.name == "Clients" })
        val labels = LabelRepository.instance.getAll()!!.associateBy { it.name }
        assertEquals(created?.labelId, labels["Clients"]?.labelId)
        // The new label has no messages, so its unread count is 0, not null.
        assertEquals(0, labels["Clients"]?.unreadCount)
        assertEquals(2, labels["Work"]?.unreadCount)
        assertEquals(1, labels["INBOX"]?.unreadCount)
    }

    @Test
    fun aTicketStatusChangeMovesItsLabelAndTheSharedInboxCounts() = runBlocking {
        val unassigned = Label.TeltadorLabel.UNASSIGNED.labelName
        val pending = Label.TeltadorLabel.PENDING.labelName
        val inbox = "Teltador/SharedLabel/Support"
        // The one message starts with the UNASSIGNED label and the shared inbox's Gmail label.
        gmail = signInToReplacements(user, """{"accounts": [{"email": "$user",
            "labels": [{"name": "$unassigned"}, {"name": "$pending"}, {"name": "$inbox"}], "messages": [
            {"from": "joe@y.test", "to": "$user", "subject": "Invoice", "text": "Please pay", "labelIds": ["INBOX", "$unassigned", "$inbox"]}]}]}""") {
            // sharedLabels adds shared inbox sl1 under the same name as the Gmail label; the
            // shared email ties the thread to sl1 with no assignee.
            team(extra = """, "sharedLabels": [{"sharedLabelId": "sl1", "name": "$inbox", "shareInbox": true, "owner": "$user"}]""",
                sharedEmails = """[{"owner": "$user", "threadId": "${it.mailbox(user).messages.values.single().threadId}",
                    "subject": "Invoice", "sharedLabelId": "sl1", "sharingType": "assignment", "status": "open"}]""")
        }
        val threadId = threadIdOf("Invoice")
        val counts = SharedInboxLabelCountRepository.instance
        LabelRepository.instance.fetchLabels().join()
        // The shared-inbox counts come in separately from the labels, so the test waits until sl1
        // has any.
        awaitTrue { counts.getFromSharedLabelIds(listOf("sl1")).isNotEmpty() }
        ThreadRepository.instance.fetchFullThread(threadId)
        ThreadRepository.instance.fetchThreadsData(listOf(threadId))
        // Returns threadsTotal for the named label in the list, or null when it is absent.
        fun count(list: List<SharedInboxLabelCount>, name: String) = SharedInboxLabelCount.findLabelCountFromLabelName(list, name)?.threadsTotal
        assertEquals(1, count(counts.getFromSharedLabelIds(listOf("sl1")), unassigned))

        ThreadAssignmentRepository.getInstance().changeStatusOf(threadId, ThreadAssignment.TicketStatus.PENDING)

        // Maps each label id to its mailbox name, keeping the raw id for ids with no mailbox
        // label, such as INBOX.
        val gmailNames = { gmail.mailbox(user).messages.values.single().labelIds.map { id -> gmail.mailbox(user).labels[id]?.name ?: id } }
        // awaitTrue never fails, so the two assertions that follow do the checking.
        awaitTrue { pending in gmailNames() }
        assertTrue(pending in gmailNames())
        assertTrue(unassigned !in gmailNames())
        // Room's counts already show the move: PENDING has 1 thread and UNASSIGNED 0.
        assertEquals(1, count(counts.getFromSharedLabelIds(listOf("sl1")), pending))
        assertEquals(0, count(counts.getFromSharedLabelIds(listOf("sl1")), unassigned))
        // The backend holds the new status: its counts agree.
        counts.fetchSharedInboxLabelsCount().join()
        assertEquals(1, count(counts.getFromSharedLabelIds(listOf("sl1")), pending))
    }
}
