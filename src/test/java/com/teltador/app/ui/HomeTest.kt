/*
 * Drives the app through Robolectric from the launcher's first screen, through the login screen,
 * to the signed-in home screen, against a fresh Gmail server per test and the shared backend
 * server. setUp clears Room, seeds the backend and sets the system properties before any screen is
 * built. Each test then seeds the mailbox, calls startSignedIn, waits on the thread list's adapter
 * through waitForThreads and idleUntil, and acts through views or through private fields read by
 * reflection. The outcome is checked in the Gmail mailbox, in the backend state or on screen.
 * Every wait runs the main looper and fails once 60 s have passed.
 */
package com.teltador.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.teltador.app.R
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.thread.BulkThread
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.helpers.SwipeThreadCallback
import com.teltador.app.ui.AppStart.idleUntil
import com.teltador.app.ui.AppStart.nextStarted
import com.teltador.app.ui.activity.HomeActivity
import com.teltador.app.ui.activity.LoginActivity
import com.teltador.app.ui.adapter.LabelListAdapter
import com.teltador.app.ui.adapter.ThreadListAdapter
import com.teltador.app.ui.dialog.labels.CreateLabelDialog
import com.teltador.app.ui.dialog.sharing.AssignDialog
import com.teltador.app.ui.fragment.ThreadListFragment
import com.teltador.app.ui.viewModel.ThreadListViewModel.BulkThreadTypes
import com.teltador.stubs.backend.BackendServer
import com.teltador.stubs.backend.BackendState
import com.teltador.stubs.gmail.GmailServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity

/**
 * The home screen from the app's start, signed in on the login screen, against the
 * Gmail and backend replacements.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class HomeTest {
    companion object {
        private const val EMAIL = "home@acme.test"
        /**
         * 24 * 3600 * 1000 = 86,400,000 ms; dates are backdated in whole days, so `now - 400 *
         * DAY` lies more than a year back and lands in the OTHER_YEAR group.
         */
        private const val DAY = 24 * 3600 * 1000L
    }

    /**
     * Made in setUp and stopped in tearDown; seedInbox, labelsOf and the assertions all read the
     * mailbox of EMAIL on it.
     */
    private lateinit var gmail: GmailServer
    /**
     * Set only by startSignedIn, so the trash test can recreate the home screen it got.
     */
    private lateinit var homeController: ActivityController<HomeActivity>

    @Before
    fun setUp() {
        // The database is a singleton of the test JVM: rows of an earlier test are dropped (Room
        // refuses to clear on the main thread).
        java.lang.Thread { runCatching { TeltadorDatabase.instance.clearAllTables() } }.apply { start(); join() }
        // BackendServer.shared lives across tests and is seeded again here; this gives EMAIL a
        // team and a plan with no features, and the shared-thread test seeds it again with more.
        BackendServer.shared.seed("""{
            "teams": [{"id": "acme", "admin": "$EMAIL"}],
            "users": [{"email": "$EMAIL", "firstName": "Hal", "lastName": "Ome", "team": "acme", "plan": "pro"}],
            "plans": [{"name": "pro", "features": []}]}""")
        gmail = GmailServer().start()
        System.setProperty("teltador.gmail.url", gmail.url)
        // signInFromLogin in AppStart sets the same property to the account being signed in; here
        // it is fixed to EMAIL for every test.
        System.setProperty("teltador.signin.account", EMAIL)
        System.setProperty("teltador.navbar.background.url", "http://127.0.0.1:9/")
    }

    @After
    fun tearDown() {
        // Only the server is stopped; the properties stay set until the next setUp overwrites
        // them.
        gmail.stop()
    }

    /** Seeds the inbox, oldest first as mail arrives, and returns the thread ids by subject. */
    private fun seedInbox(vararg messages: Pair<String, Long>, labelIds: String = "\"INBOX\", \"UNREAD\""): Map<String, String> {
        // Each pair becomes one message from bob whose body is also its subject, with its date in
        // ms and the same labelIds; the drawer test relies on a second call adding to the same
        // mailbox.
        gmail.seed("""{"accounts": [{"email": "$EMAIL", "labels": [{"name": "Work"}], "messages": [${
            messages.joinToString { (subject, date) ->
                """{"from": "bob@acme.test", "to": "$EMAIL", "subject": "$subject", "text": "$subject", "date": $date, "labelIds": [$labelIds]}"""
            }}]}]}""")
        // Keyed by Subject header: two messages with one subject keep the later one's thread, and
        // a message without one is keyed by "".
        return gmail.mailbox(EMAIL).messages.values.associate { it.header("Subject").orEmpty() to it.threadId }
    }

    /**
     * The union over every message of the thread, so a thread counts as in INBOX if any of its
     * messages carries it.
     */
    private fun labelsOf(threadId: String) = gmail.mailbox(EMAIL).threadMessages(threadId).flatMap { it.labelIds }.toSet()

    @Test
    fun homeListsTheInboxInDateGroupsRefreshesAndLoadsMore() {
        val now = System.currentTimeMillis()
        // 22 old threads and one of today: the first page (20 threads) holds today's and 19 old.
        seedInbox(*(Array(22) { "Old $it" to now - (400 + it) * DAY } + arrayOf("Today" to now - 60_000)))
        val home = startSignedIn()
        // Items mix BulkThread date headers with threads: 0 is the TODAY header, 1 the "Today"
        // thread, 2 the OTHER_YEAR header over the old ones.
        val items = waitForThreads(home) { it.size == 20 }
        assertEquals(BulkThreadTypes.TODAY, (items[0] as BulkThread).type)
        assertEquals("Today", subject(items[1]))
        assertEquals(BulkThreadTypes.OTHER_YEAR, (items[2] as BulkThread).type)

        // Scrolling to the end of the list loads the next page.
        home.findViewById<RecyclerView>(R.id.rvThreadList).scrollBy(0, 100_000)
        // 22 old threads plus today's make 23 once the second page is in.
        waitForThreads(home) { it.size == 23 }

        // Pull to refresh shows a thread that arrived meanwhile.
        seedInbox("New" to System.currentTimeMillis())
        // resetProperties is called directly in place of the pull gesture; the wait looks for
        // "New" by subject, not by count.
        threadListFragment(home).resetProperties()
        waitForThreads(home) { threads -> threads.any { subject(it) == "New" } }
    }

    @Test
    fun searchNarrowsTheListAndAnEmptySearchShowsTheEmptyState() {
        val now = System.currentTimeMillis()
        seedInbox("Invoice March" to now - 2 * DAY, "Lunch" to now - DAY)
        val home = startSignedIn()
        waitForThreads(home) { it.size == 2 }

        // The search field is opened by its icon, and the text typed there narrows the list;
        // "invoice" matches "Invoice March".
        home.findViewById<View>(R.id.iSearch).performClick()
        home.findViewById<EditText>(R.id.etSearch).setText("invoice")
        waitForThreads(home) { threads -> threads.map { subject(it) } == listOf("Invoice March") }

        // The list diffs wait past the adapter's 2 s wait for a commit (both threads of the
        // differs' pool held for 5 s): the lists after the one it stopped waiting for still come.
        val diffs = AsyncDifferConfig.Builder::class.java.getDeclaredField("sDiffExecutor").apply { isAccessible = true }.get(null) as Executor
        // Two tasks block on this latch, filling the differ's executor so the next diffs queue
        // behind them.
        val held = CountDownLatch(1)
        repeat(2) { diffs.execute { held.await() } }
        // A query no thread matches, typed while every diff is blocked.
        home.findViewById<EditText>(R.id.etSearch).setText("zzqqxx")
        val start = System.currentTimeMillis()
        // Idles for 5 s, past the adapter's 2 s wait.
        idleUntil { System.currentTimeMillis() - start > 5_000 }
        held.countDown()
        // The queued diffs run once the latch opens, ending in the empty state with the no-results
        // text.
        idleUntil { home.findViewById<View>(R.id.llEmptyLabel).visibility == View.VISIBLE }
        assertEquals(home.getString(R.string.no_results), home.findViewById<TextView>(R.id.tvEmptyLabel).text.toString())
    }

    @Test
    fun swipingArchivesAThreadAndUndoBringsItBack() {
        val ids = seedInbox("Archive me" to System.currentTimeMillis() - DAY)
        val home = startSignedIn()
        waitForThreads(home) { it.size == 1 }

        // The default settings archive on a swipe to the left.
        val rv = home.findViewById<RecyclerView>(R.id.rvThreadList)
        // Position 1, since position 0 is the date header above the only thread.
        swipeCallback(home).onSwiped(rv.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        val threadId = ids.getValue("Archive me")
        // Archiving shows in Gmail as the thread losing INBOX.
        idleUntil { "INBOX" !in labelsOf(threadId) }

        // The snackbar's undo action puts INBOX back on the thread.
        idleUntil { home.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        home.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        idleUntil { "INBOX" in labelsOf(threadId) }
    }

    @Test
    fun aSharedThreadSwipesToAssignAndToClose() {
        val threadId = seedInbox("Shared one" to System.currentTimeMillis() - DAY).getValue("Shared one")
        // Seeded after seedInbox because the shared email names the Gmail thread id; it turns on
        // assignEmail, grants the assignment feature and adds bob as a member.
        BackendServer.shared.seed("""{
            "teams": [{"id": "acme", "admin": "$EMAIL"}],
            "users": [{"email": "$EMAIL", "firstName": "Hal", "lastName": "Ome", "team": "acme", "plan": "pro",
                       "settings": {"assignEmail": {"enabled": true}}},
                      {"email": "bob@acme.test", "firstName": "Bob", "lastName": "Ray", "team": "acme", "plan": "pro"}],
            "plans": [{"name": "pro", "features": [{"name": "assignment", "hasAccess": true}]}],
            "sharedEmails": [{"owner": "$EMAIL", "threadId": "$threadId", "subject": "Shared one", "members": ["bob@acme.test"]}]}""")
        val home = startSignedIn()
        // The single thread must first come back from the backend marked as shared, or the swipe
        // would archive it.
        waitForThreads(home) { threads -> threads.singleOrNull()?.isShared == true }
        val rv = home.findViewById<RecyclerView>(R.id.rvThreadList)
        val callback = swipeCallback(home)

        // On a shared thread a swipe to the left assigns: the assign dialog opens.
        callback.onSwiped(rv.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        // Waits for the dialog's view so that btnDone exists.
        idleUntil { home.supportFragmentManager.findFragmentByTag("assign_dialog")?.view != null }
        (home.supportFragmentManager.findFragmentByTag("assign_dialog") as AssignDialog)
            .requireView().findViewById<View>(R.id.btnDone).performClick()
        // Done with nobody picked reports the thread as assigned to "anyone".
        idleUntil { snackbarText(home) == home.getString(R.string.message_conversation_assigned_to, home.getString(R.string.anyone)) }

        // A swipe to the right closes its ticket on the backend.
        callback.onSwiped(rv.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.RIGHT)
        idleUntil { sharedStatus(threadId) == "closed" }
    }

    @Test
    fun aTrashedThreadIsDeletedForeverFromTheToolbarAndItsDialogOutlivesARecreation() {
        // Labelled only TRASH, so the thread is listed under the drawer's TRASH row and not in the
        // inbox.
        val threadId = seedInbox("Old news" to System.currentTimeMillis() - DAY, labelIds = "\"TRASH\"").getValue("Old news")
        var home = startSignedIn()
        // Reads the var home each time, so after the recreate it works on the new activity.
        fun deleteForever() {
            AppStart.clickDrawerRow(home, "TRASH")
            waitForThreads(home) { threads -> threads.map { subject(it) } == listOf("Old news") }
            rowOf(home.findViewById(R.id.rvThreadList), "Old news").performLongClick()
            val menu = home.findViewById<Toolbar>(R.id.tbHomeActionBar).menu
            idleUntil { menu.findItem(R.id.miDeletePerma)?.isVisible == true }
            // The item shows a custom action view, so the click goes to the icon inside it.
            menu.findItem(R.id.miDeletePerma).actionView!!.findViewById<View>(R.id.iMenuIconDeletePerma).performClick()
            idleUntil { home.supportFragmentManager.findFragmentByTag("delete_permanently_validation_dialog")?.view != null }
        }
        deleteForever()
        // The screen is made again (a rotation) while the dialog is open: the dialog is made again too.
        home = homeController.recreate().get()
        // The fragment manager restores the dialog fragment on the new activity; it is dismissed
        // so deleteForever opens it afresh.
        idleUntil { (home.supportFragmentManager.findFragmentByTag("delete_permanently_validation_dialog") as? DialogFragment)?.dialog != null }
        (home.supportFragmentManager.findFragmentByTag("delete_permanently_validation_dialog") as DialogFragment).dismiss()

        deleteForever()
        // Confirming deletes every message of the thread in Gmail, then the deleted snackbar
        // shows.
        home.supportFragmentManager.findFragmentByTag("delete_permanently_validation_dialog")!!.requireView().findViewById<View>(R.id.btnDelete).performClick()
        idleUntil { gmail.mailbox(EMAIL).threadMessages(threadId).isEmpty() }
        idleUntil { snackbarText(home) == home.getString(R.string.message_deleted) }
    }

    /**
     * Null while no snackbar is on screen.
     */
    private fun snackbarText(home: HomeActivity) =
        home.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** The ticket status the backend replacement holds for the owner's thread. */
    private fun sharedStatus(threadId: String): String? {
        val state = BackendServer.shared.state
        // Reads the replacement's private "shared" map by reflection, then picks the entry whose
        // threadIds values hold the Gmail thread id; null when none does.
        val shared = state.javaClass.getDeclaredField("shared").apply { isAccessible = true }.get(state) as Map<*, *>
        return shared.values.filterIsInstance<BackendState.Shared>().firstOrNull { threadId in it.threadIds.values }?.status
    }

    /** The swipe callback of the thread list, once the settings have reached it. */
    private fun swipeCallback(home: HomeActivity): SwipeThreadCallback {
        // The fragment's private callback, read by reflection as the ItemTouchHelper would use it.
        val callback = ThreadListFragment::class.java.getDeclaredField("mSwipeThreadCallback")
            .apply { isAccessible = true }.get(threadListFragment(home)) as SwipeThreadCallback
        // Swipes are ignored until the settings have reached the callback.
        val swipeAction = SwipeThreadCallback::class.java.getDeclaredField("mSwipeAction").apply { isAccessible = true }
        // A null mSwipeAction means the settings have not arrived and a swipe would do nothing.
        idleUntil { swipeAction.get(callback) != null }
        return callback
    }

    @Test
    fun twoSelectedThreadsAreMarkedAsReadFromTheToolbar() {
        val now = System.currentTimeMillis()
        val ids = seedInbox("First" to now - 2 * DAY, "Second" to now - DAY, "Third" to now - 60_000)
        val home = startSignedIn()
        waitForThreads(home) { it.size == 3 }

        // A long press selects a thread; while one is selected a tap adds another.
        val rv = home.findViewById<RecyclerView>(R.id.rvThreadList)
        rowOf(rv, "First").performLongClick()
        // The counter shows the number of selected threads.
        idleUntil { home.findViewById<TextView>(R.id.tvNumberOfThreadsSelected).text == "1" }
        rowOf(rv, "Second").performClick()
        idleUntil { home.findViewById<TextView>(R.id.tvNumberOfThreadsSelected).text == "2" }

        val menu = home.findViewById<Toolbar>(R.id.tbHomeActionBar).menu
        idleUntil { menu.findItem(R.id.miMarkAsRead) != null }
        // Runs the item's action as a tap on it would.
        menu.performIdentifierAction(R.id.miMarkAsRead, 0)
        idleUntil { "UNREAD" !in labelsOf(ids.getValue("First")) && "UNREAD" !in labelsOf(ids.getValue("Second")) }
        // Third was never selected, so it keeps UNREAD.
        assertTrue("UNREAD" in labelsOf(ids.getValue("Third")))
    }

    @Test
    fun drawerListsLabelsWithCountsPicksOneAndCreatesALabel() {
        val now = System.currentTimeMillis()
        seedInbox("In inbox" to now - DAY)
        // "Work" matches the label seeded with the account; without INBOX this thread stays out of
        // the inbox list, which holds only "In inbox".
        seedInbox("At work" to now - 60_000, labelIds = "\"Work\", \"UNREAD\"")
        val home = startSignedIn()
        waitForThreads(home) { it.size == 1 }

        val labels = home.findViewById<RecyclerView>(R.id.rvLabels)
        idleUntil { labelsIn(labels).any { it.name == "Work" && it.unreadCount == 1 } }
        // INBOX counts one unread thread, "In inbox", whose UNREAD label comes from seedInbox's
        // default.
        assertEquals(1, labelsIn(labels).first { it.labelId == "INBOX" }.unreadCount)

        // Picking a label lists its threads.
        val position = (labels.adapter as LabelListAdapter).getItems().indexOfFirst { (it as? Label)?.name == "Work" }
        labels.scrollToPosition(position)
        // A single idle binds the scrolled-to row before it is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        labels.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitForThreads(home) { threads -> threads.map { subject(it) } == listOf("At work") }

        // A label created in its dialog is stored in Gmail and listed in the drawer.
        val dialog = CreateLabelDialog()
        // Shown straight from the test; the idle lets it make its view before the fields are read.
        dialog.show(home.supportFragmentManager, "create_label_dialog")
        shadowOf(Looper.getMainLooper()).idle()
        dialog.requireView().findViewById<EditText>(R.id.etLabelName).setText("Clients")
        dialog.requireView().findViewById<View>(R.id.iDone).performClick()
        idleUntil { labelsIn(labels).any { it.name == "Clients" } }
        // Besides the drawer, the new label must exist in the Gmail mailbox.
        assertTrue(gmail.mailbox(EMAIL).labels.values.any { it.name == "Clients" })
    }

    /**
     * Drops the drawer's non-label items.
     */
    private fun labelsIn(labels: RecyclerView) = (labels.adapter as LabelListAdapter).getItems().filterIsInstance<Label>()

    /**
     * Fails with a cast error if the item is a date header rather than a thread.
     */
    private fun subject(item: Any) = (item as Thread).lastMessage?.getSubject()

    private fun rowOf(rv: RecyclerView, subject: String): View {
        // If no row has the subject, position is -1, no holder is ever found and idleUntil fails
        // after 60 s.
        val position = (rv.adapter as ThreadListAdapter).getItems().indexOfFirst { it is Thread && subject(it) == subject }
        idleUntil { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun threadListFragment(home: HomeActivity) =
        home.supportFragmentManager.findFragmentById(R.id.frgThreadList) as ThreadListFragment

    /**
     * The check sees only threads, while the returned list still holds the date headers.
     */
    private fun waitForThreads(home: HomeActivity, done: (List<Thread>) -> Boolean): List<Any> {
        val adapter = home.findViewById<RecyclerView>(R.id.rvThreadList).adapter as ThreadListAdapter
        idleUntil { done(adapter.getItems().filterIsInstance<Thread>()) }
        return adapter.getItems()
    }

    /** Signs in on the login screen the app opens, then returns the home screen it opens after. */
    private fun startSignedIn(): HomeActivity {
        // With nobody signed in, the launcher's home screen starts the login screen; nextStarted
        // picks its intent.
        val first = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val login = Robolectric.buildActivity(LoginActivity::class.java, nextStarted(first, LoginActivity::class.java)).setup().get()
        // Tapping the login button starts the sign-in hub for a result.
        login.findViewById<View>(R.id.flLogin).performClick()
        // Started activities are recorded for the whole app: the sign-in screen's is the one asked
        // with a request code.
        var request: ShadowActivity.IntentForResult? = null
        idleUntil {
            // Entries with no request code are skipped until one asked for a result turns up.
            while ((request?.requestCode ?: -1) < 0) request = shadowOf(login).nextStartedActivityForResult ?: break
            (request?.requestCode ?: -1) >= 0
        }
        val hub = Robolectric.buildActivity(SignInHubActivity::class.java, request!!.intent).setup().get()
        shadowOf(login).receiveResult(request!!.intent, shadowOf(hub).resultCode, shadowOf(hub).resultIntent)
        val home = nextStarted(login, HomeActivity::class.java)
        // The login screen stores that an account is signed in before the home screen reads it.
        val preferences = login.getSharedPreferences("TELTADOR_PREFERENCES", Context.MODE_PRIVATE)
        idleUntil { preferences.getBoolean("HAVE_CURRENT_USER_SHARED_PREFERENCES", false) }
        // The controller is kept so a test can recreate this screen.
        return Robolectric.buildActivity(HomeActivity::class.java, home).also { homeController = it }.setup().get()
    }


}
