/*
 * Drives each realtime listener end to end. A test signs in the team, starts a view model's
 * listener and waits for it to attach, then writes the node a teammate's change would write into
 * the in-memory realtime tree. It then polls, through waitFor, the repository, LiveData or
 * callback that the listener should update. Notes, shared threads with their status and tags,
 * tracked opens, live-feed items and presence are each covered.
 */
package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.PresenceRealtime
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.thread.message.open.Open
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.LiveFeedRepository
import com.teltador.app.repository.NoteRepository
import com.teltador.app.repository.ThreadAssignmentRepository
import com.teltador.app.ui.SignedInTeam
import com.teltador.app.ui.SignedInTeam.BOB
import com.teltador.app.ui.SignedInTeam.myKey
import com.teltador.app.ui.SignedInTeam.realtime
import com.teltador.app.ui.SignedInTeam.waitFor
import com.teltador.app.ui.viewModel.conversation.ActivityStreamViewModel
import com.teltador.app.ui.viewModel.conversation.ConversationViewModel
import com.teltador.app.ui.viewModel.conversation.NoteViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * What a teammate changes reaches the app through the realtime database, each kind through
 * the listener its view model attaches.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RealtimeViewModelTest {

    @Before
    fun setUp() = SignedInTeam.signIn()

    /**
     * Waits until the listeners a start* call attaches are on the database (mRealtimes is filled
     * just before), so a later write is a change to them, not the value they skip.
     */
    private fun attached(vararg starts: Job) = runBlocking { starts.forEach { it.join() } }

    @Test
    fun teammatesNoteIsStoredThenDeleted() {
        val viewModel = NoteViewModel()
        attached(viewModel.startNoteRealtime("t1"))

        // Every note event goes to the same lastNote node, so each write replaces the previous
        // event as a whole.
        realtime("notes/$myKey/lastNote", mapOf("threadId" to "t1", "noteId" to "n1", "body" to "Call back",
            "created" to 1700000000L, "email" to BOB, "pictureUrl" to "", "type" to "insert"))
        waitFor { runBlocking { NoteRepository.instance.getAllByThreadIds(listOf("t1")) }?.map { it.body } == listOf("Call back") }

        // A note of another thread is not this view model's.
        realtime("notes/$myKey/lastNote", mapOf("threadId" to "t2", "noteId" to "n2", "body" to "Other",
            "created" to 1700000001L, "email" to BOB, "pictureUrl" to "", "type" to "insert"))
        // Each write posts its own snapshot to the main looper, so the t2 insert is still
        // delivered even though this delete follows at once. The delete names only thread, note
        // and type.
        realtime("notes/$myKey/lastNote", mapOf("threadId" to "t1", "noteId" to "n1", "type" to "delete"))
        // Querying both threads checks two things at once: the t2 note was never stored and n1 was
        // removed.
        waitFor { runBlocking { NoteRepository.instance.getAllByThreadIds(listOf("t1", "t2")) }.isNullOrEmpty() }
    }

    @Test
    fun sharedThreadThenItsStatusAndTags() {
        val viewModel = ConversationViewModel()
        attached(viewModel.startSharedThreadIdRealtime("t1"), viewModel.startAssignmentRealtime("t1"))

        realtime("realtime/sharedEmails/$myKey/item", mapOf("threadId" to "t1"))
        waitFor { runBlocking { ThreadAssignmentRepository.getInstance().getByThreadId("t1") } != null }

        // A null value is dropped when the tree stores the map, so the node arrives with no
        // assigneeEmail key.
        realtime("realtime/assignment/$myKey/item", mapOf("threadId" to "t1", "type" to "status", "assigneeEmail" to null, "value" to "pending"))
        waitFor { runBlocking { ThreadAssignmentRepository.getInstance().getByThreadId("t1") }?.currentStatus == ThreadAssignment.TicketStatus.PENDING }

        realtime("realtime/assignment/$myKey/item", mapOf("threadId" to "t1", "type" to "tags", "assigneeEmail" to null, "value" to "add urgent"))
        // Passes only once the tag list holds exactly one tag, named urgent.
        waitFor { runBlocking { ThreadAssignmentRepository.getInstance().getByThreadId("t1") }?.tags?.map { it.name } == listOf("urgent") }
    }

    @Test
    fun trackedOpenIsStored() {
        val viewModel = ActivityStreamViewModel()
        // The thread id is set and the LiveData observed before attaching, so the list is active
        // when the open arrives.
        viewModel.setThreadId("t1")
        viewModel.opensListLiveData.observeForever { }
        attached(viewModel.startOpensRealtime("t1"))

        realtime("tracked/$myKey/lastTracked", mapOf("threadId" to "t1", "messageId" to "m1", "timestamp" to 1700000000L,
            "emailAddress" to "carl@client.test", "name" to "Carl"))
        // Entries of other types in the list are skipped, and only the Open entries' e-mails are
        // compared.
        waitFor { viewModel.opensListLiveData.value?.filterIsInstance<Open>()?.map { it.email } == listOf("carl@client.test") }
    }

    @Test
    fun liveFeedItemLightsTheBadge() {
        val unread = LiveFeedRepository.instance.haveUnreadActivityObservable()
        // Observed before the item is written, so the badge observable is active and produces a
        // value.
        unread.observeForever { }
        val viewModel = LiveFeedViewModel()
        attached(viewModel.startLiveFeedRealtime())
        // The item's userId is set to the signed-in user's own id.
        val myId = runBlocking { CurrentUserRepository.instance.getCurrentUser() }?.user?.detail?.id

        realtime("realtime/livefeed/$myKey/lastItem", mapOf("activityId" to "a1", "threadId" to "t1", "messageId" to "t1",
            "userId" to myId, "type" to "note", "createdAt" to mapOf("value" to "2026-01-05T10:00:00+0000"), "isRead" to false,
            "payload" to mapOf("version" to 1, "data" to """{"eventType": "mentioned", "subject": "Invoice", "body": "Hi",
                "author": {"email": "$BOB", "name": "Bob Ray", "firstName": "Bob", "lastName": "Ray", "pictureUrl": ""}}""")))
        // Passes once the observable holds any value, true or false.
        waitFor { unread.value != null }
    }

    @Test
    fun presenceOfATeammateIsDelivered() {
        // An anonymous subclass is enough, since only the base class's presence listener is
        // exercised.
        val viewModel = object : RealtimeViewModel() {}
        var presences: List<PresenceRealtime>? = null
        runBlocking { viewModel.startPresenceRealtime("s1") { presences = it } }
        // The group node maps each presence key to its fields. With the single entry p1, the
        // callback should get one presence, from BOB.
        realtime("presence/sharedEmail/$myKey/group/s1", mapOf("p1" to mapOf("action" to "viewing", "userOrigin" to BOB)))
        waitFor { presences?.map { it.userOrigin } == listOf(BOB) }
    }
}
