/*
 * Each test signs in to seeded replacement servers, loads the one seeded thread into Room, turns
 * offline mode on, acts through the repositories and inspects the Room queue. The helpers wait for
 * enqueueing, run OfflineActionQueue once, or read the state back from the servers. The tests
 * cover replay order and the queue's merge, cancel, dedupe and retry rules.
 */
package com.teltador.app.helpers.queue

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.queue.items.QueueItem.QueueType
import com.teltador.app.repository.NoteRepository
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.labels.LabelRepository
import com.teltador.app.repository.queue.QueueItemRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.activity.BaseActivity
import com.teltador.app.ui.activity.LoginActivity
import com.teltador.stubs.gmail.GmailServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Actions taken in offline mode are stored in Room and change nothing on the servers; back
 * online, OfflineQueueWorker replays them in order against the replacement servers.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a sandbox of its own (see signInToReplacements)
class OfflineActionQueueTest {
    private val user = "ann@acme.test"
    private lateinit var gmail: GmailServer
    private lateinit var thread: Thread

    @Before
    fun setUp() = runBlocking {
        // Gmail gets one unread inbox message. The backend gets a team with the user as admin, on
        // plan pro, which grants notes, with the user's notes setting on.
        gmail = signInToReplacements(user,
            """{"accounts": [{"email": "$user", "messages": [
                {"from": "bob@y.test", "to": "$user", "subject": "Invoice", "text": "Please pay", "labelIds": ["INBOX", "UNREAD"]}]}]}""") {
            """{"teams": [{"id": "acme", "admin": "$user"}],
                "users": [{"email": "$user", "firstName": "Ann", "lastName": "Lee", "team": "acme", "plan": "pro",
                           "settings": {"notes": {"enabled": true}}}],
                "plans": [{"name": "pro", "features": [{"name": "notes", "hasAccess": true}]}]}"""
        }
        // single() relies on the seed holding one message; its thread is the one every test acts
        // on.
        val threadId = gmail.mailbox(user).messages.values.single().threadId
        ThreadRepository.instance.fetchFullThread(threadId)
        // fetchFullThread stores the thread in Room so getById can return it; the !! fails setup
        // otherwise.
        thread = ThreadRepository.instance.getById(threadId)!!
    }

    @After
    fun tearDown() = releaseReplacements(gmail)

    /**
     * Returns the types in the order getAll gives them, which the asserts expect to be enqueue
     * order.
     */
    private suspend fun queuedTypes() = QueueItemRepository.instance.getAll().map { it.type }

    /** Waits until the queue holds [count] items (enqueueing runs in the background). */
    private suspend fun awaitQueued(count: Int) {
        // Polls up to 100 times, 20 ms apart, about two seconds. It never fails by itself, so a
        // short queue shows up in the asserts that follow.
        repeat(100) { if (QueueItemRepository.instance.countQueueItems() < count) delay(20) }
        delay(5) // keeps the enqueue dates of consecutive actions apart
    }

    private suspend fun awaitQueueEmpty() {
        // Runs up to 500 rounds, about ten seconds, idling the main looper each time so work
        // posted there can run. On timeout it returns quietly, and the count assert catches it.
        repeat(500) {
            if (QueueItemRepository.instance.countQueueItems() == 0) return
            shadowOf(Looper.getMainLooper()).idle()
            delay(20)
        }
    }

    /** What the worker does once back online; a run that never ends fails the test. */
    private suspend fun replay() {
        BaseActivity.isOfflineMode = false
        val run = GlobalScope.launch { OfflineActionQueue(RuntimeEnvironment.getApplication()).startProcessing() }
        // A run still going after 20 s makes withTimeoutOrNull return null, which fails here.
        assertTrue("the queue run ended", withTimeoutOrNull(20_000) { run.join() } != null)
    }

    private suspend fun serverNoteBodies(): List<String>? {
        // Refetching before reading Room makes the result reflect the backend; serverNotesSetting
        // does the same for settings.
        NoteRepository.instance.fetchNotesByThreadId(thread.id)
        return NoteRepository.instance.getAllByThreadIds(listOf(thread.id))?.map { it.body }
    }

    private suspend fun serverNotesSetting(): Boolean? {
        SettingsRepository.instance.fetchSettings()
        return SettingsRepository.instance.getOfCurrentUser()?.firebaseSettings?.notes?.enabled?.value
    }

    /**
     * Reads straight from the Gmail replacement, bypassing the app's cache.
     */
    private fun gmailLabelNames() = gmail.mailbox(user).labels.values.map { it.name }

    private fun gmailThreadLabels() = gmail.mailbox(user).messages.values.single().labelIds

    @Test
    fun offlineActionsAreStoredThenReplayedWhenTheAppGoesToTheBackground() = runBlocking {
        BaseActivity.isOfflineMode = true
        ThreadRepository.instance.modifyLabelIds(listOf(thread), removeLabelIds = listOf("INBOX")).join()
        awaitQueued(1)
        NoteRepository.instance.createNote(thread.id, "Call Bob back", "Invoice", emptyList(), emptyList())
        awaitQueued(2)
        SettingsRepository.instance.updateSettingInFirebase("notes.enabled", false)
        awaitQueued(3)
        LabelRepository.instance.createLabel("Clients")
        awaitQueued(4)

        assertEquals(listOf(QueueType.MODIFY_LABEL, QueueType.CREATE_NOTE, QueueType.SETTING_BOOLEAN, QueueType.CREATE_LABEL), queuedTypes())
        // Nothing has reached the servers yet: the thread still has INBOX and no Clients label
        // exists.
        assertTrue("INBOX" in gmailThreadLabels())
        assertFalse("Clients" in gmailLabelNames())

        // A screen is shown while offline, paused and resumed (a dialog over it), then back online
        // on a validated network the last screen stopping starts the worker.
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Capabilities with no transport and no VALIDATED flag while the screen starts, pauses and
        // resumes.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().pause().resume()
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        screen.stop()
        awaitQueueEmpty()

        assertEquals(0, QueueItemRepository.instance.countQueueItems())
        // The test never clears the flag it set, so offline mode was turned off by the app.
        assertFalse(BaseActivity.isOfflineMode)
        // All four actions were replayed: INBOX removed, Clients created, the note stored on the
        // backend and the setting off.
        assertFalse("INBOX" in gmailThreadLabels())
        assertTrue("Clients" in gmailLabelNames())
        assertEquals(listOf("Call Bob back"), serverNoteBodies())
        assertEquals(false, serverNotesSetting())
    }

    @Test
    fun aJobOfTheInMemoryQueueThatAlwaysFailsDoesNotHoldUpTheOnesAfterIt() = runBlocking {
        val queue = SimpleQueue()
        var ran = false
        // The first job throws, and the second must still run within the polling window below.
        queue.enqueue { throw IllegalStateException("always fails") }
        queue.enqueue { ran = true }
        repeat(100) { if (!ran) delay(20) }
        assertTrue(ran)
    }

    @Test
    fun itemsReplayOldestFirst() = runBlocking {
        BaseActivity.isOfflineMode = true
        NoteRepository.instance.createNote(thread.id, "First", "Invoice", emptyList(), emptyList())
        awaitQueued(1)
        NoteRepository.instance.createNote(thread.id, "Second", "Invoice", emptyList(), emptyList())
        awaitQueued(2)

        replay()

        // The backend lists First before Second only if the replay sent them in enqueue order.
        assertEquals(listOf("First", "Second"), serverNoteBodies())
    }

    @Test
    fun onlyTheNewestValueOfASettingIsReplayed() = runBlocking {
        BaseActivity.isOfflineMode = true
        SettingsRepository.instance.updateSettingInFirebase("notes.enabled", false)
        awaitQueued(1)
        // The second value replaces the queued one, so the count never reaches 2; a fixed 200 ms
        // wait is used instead of awaitQueued.
        SettingsRepository.instance.updateSettingInFirebase("notes.enabled", true)
        delay(200)

        assertEquals(listOf(QueueType.SETTING_BOOLEAN), queuedTypes())
        replay()
        assertEquals(true, serverNotesSetting())
    }

    @Test
    fun deletingANoteStillQueuedCancelsItsCreation() = runBlocking {
        BaseActivity.isOfflineMode = true
        NoteRepository.instance.createNote(thread.id, "Oops", "Invoice", emptyList(), emptyList())
        awaitQueued(1)
        // The note already exists in Room while its creation is queued, so its id is available to
        // delete.
        val noteId = NoteRepository.instance.getAllByThreadIds(listOf(thread.id))!!.single().noteId
        NoteRepository.instance.deleteNote(thread.id, noteId).join()
        delay(200)

        // Deleting it drops the queued creation and queues nothing, so the queue ends empty.
        assertEquals(0, QueueItemRepository.instance.countQueueItems())
        BaseActivity.isOfflineMode = false
        assertEquals(emptyList<String>(), serverNoteBodies())
    }

    @Test
    fun unsnoozingAThreadStillQueuedForSnoozeDropsBoth() = runBlocking {
        BaseActivity.isOfflineMode = true
        // Snoozes one hour ahead, 3,600,000 ms.
        ThreadRepository.instance.createSnooze(listOf(thread.id), System.currentTimeMillis() + 3_600_000, false).join()
        awaitQueued(1)
        ThreadRepository.instance.deleteSnooze(listOf(thread.id))
        delay(200)

        // The unsnooze removed the queued snooze and was not queued itself.
        assertEquals(0, QueueItemRepository.instance.countQueueItems())
    }

    @Test
    fun aLabelAlreadyQueuedIsNotQueuedTwice() = runBlocking {
        BaseActivity.isOfflineMode = true
        LabelRepository.instance.createLabel("Clients")
        awaitQueued(1)
        // The same name while its CREATE_LABEL is still queued adds nothing.
        LabelRepository.instance.createLabel("Clients")
        delay(200)

        assertEquals(listOf(QueueType.CREATE_LABEL), queuedTypes())
    }

    @Test
    fun anItemLeftRunningByAStoppedRunIsReplayed() = runBlocking {
        BaseActivity.isOfflineMode = true
        LabelRepository.instance.createLabel("Clients")
        awaitQueued(1)
        // The app was killed while the item ran.
        val item = QueueItemRepository.instance.getAll().single()
        // Marks the item RUNNING, the state a killed run leaves it in.
        QueueItemRepository.instance.updateStatus(item.uuid, OfflineActionQueue.QueueStatus.RUNNING)

        replay()

        // The run picks up RUNNING items too: the queue empties and the label reaches the Gmail
        // replacement.
        assertEquals(0, QueueItemRepository.instance.countQueueItems())
        assertTrue("Clients" in gmailLabelNames())
    }
}
