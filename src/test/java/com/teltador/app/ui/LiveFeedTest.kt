/*
 * Runs the live feed screen from the app's start under Robolectric, against a backend that setUp
 * seeds with one team of two pro users. Each test signs in as ANN, taps the live feed icon on Home
 * and builds the LiveFeedActivity that Home started. The first test writes twelve activities into
 * the backend state as BOB. It then checks paging, the notes filter and the read mark. The second
 * test checks the empty-state texts. AppStart.reset runs before each test and AppStart.release
 * after it.
 */
package com.teltador.app.ui

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.teltador.app.R
import com.teltador.app.apis.model.livefeed.LiveFeedActivity
import com.teltador.app.apis.model.livefeed.LiveFeedActivityLoadMore
import com.teltador.app.ui.AppStart.idleUntil
import com.teltador.app.ui.activity.ConversationActivity
import com.teltador.app.ui.activity.HomeActivity
import com.teltador.app.ui.adapter.livefeed.LiveFeedActivityAdapter
import com.teltador.stubs.backend.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the app's start: the live feed of the team's activities held by the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class LiveFeedTest {
    companion object {
        private const val ANN = "ann@feed.test"
        private const val BOB = "bob@feed.test"
    }

    @After
    fun tearDown() = AppStart.release()

    @Before
    fun setUp() {
        AppStart.reset()
        BackendServer.shared.seed("""{"teams": [{"id": "feed", "admin": "$ANN"}],
            "users": [{"email": "$ANN", "firstName": "Ann", "lastName": "Lee", "team": "feed", "plan": "pro"},
                      {"email": "$BOB", "firstName": "Bob", "lastName": "Ray", "team": "feed", "plan": "pro"}],
            "plans": [{"name": "pro", "features": []}]}""")
    }

    /**
     * Home must start LiveFeedActivity after the click. Building from that captured intent gives
     * the test the screen the tap opened, with any extras Home put on it.
     */
    private fun openLiveFeed(): com.teltador.app.ui.activity.LiveFeedActivity {
        val home = AppStart.startSignedIn(ANN)
        home.findViewById<View>(R.id.iLiveFeed).performClick()
        return Robolectric.buildActivity(com.teltador.app.ui.activity.LiveFeedActivity::class.java,
            AppStart.nextStarted(home, com.teltador.app.ui.activity.LiveFeedActivity::class.java)).setup().get()
    }

    /**
     * Keeps only real feed entries and drops rows such as the trailing LiveFeedActivityLoadMore,
     * so the counts below ignore the load-more row.
     */
    private fun activities(adapter: LiveFeedActivityAdapter) = adapter.getItems().filterIsInstance<LiveFeedActivity>()

    @Test
    fun theFeedListsFiltersLoadsMoreMarksReadAndOpensTheConversation() {
        // Bob assigns a thread to Ann, then mentions her in 11 notes: 12 activities, newest first.
        val state = BackendServer.shared.state
        // BOB's backend record is passed as the caller of assign and createNote, so the backend
        // records both changes as his.
        val bob = AppStart.backendUser(BOB)
        state.assign(bob, JsonParser.parseString("""{"threadId": "t-assigned", "assigneeEmail": "$ANN"}""").asJsonObject)
        for (i in 1..11) state.createNote(bob, JsonParser.parseString("""{"note": {"threadId": "t-noted", "body": "note $i",
            "subject": "Deal", "shared": ["$ANN"], "mentioned": ["$ANN"]}}""").asJsonObject)

        val feed = openLiveFeed()
        val list = feed.findViewById<RecyclerView>(R.id.recycler_livefeed)
        val adapter = list.adapter as LiveFeedActivityAdapter
        // Only ten of the twelve entries come on the first page, with a load-more row after them.
        // That leaves 12 - 10 = 2 entries for the next page.
        idleUntil { activities(adapter).size == 10 }
        assertTrue(adapter.getItems().last() is LiveFeedActivityLoadMore)

        // Load more brings the last two: the oldest note and the assignment.
        list.scrollToPosition(10)
        // RecyclerView creates holders only for laid-out positions. Position 10 is the load-more
        // row after the ten entries, so the test scrolls there and waits before clicking it.
        idleUntil { list.findViewHolderForAdapterPosition(10) != null }
        list.findViewHolderForAdapterPosition(10)!!.itemView.performClick()
        idleUntil { activities(adapter).size == 12 }
        // Exactly one assignment among twelve entries shows that the second page added the oldest
        // entry rather than a copy of the first page.
        assertEquals(1, activities(adapter).count { it.type == "assignment" })

        // The notes filter keeps the notes only.
        feed.findViewById<View>(R.id.icon_filter).performClick()
        val spinner = feed.findViewById<Spinner>(R.id.spinner_filter)
        // Position 3 of the filter dropdown is expected to be the notes entry. Checking its label
        // ties the test to that order.
        val notes = spinner.adapter.getDropDownView(3, null, spinner)
        assertEquals(feed.getString(R.string.livefeed_filter_notes), notes.findViewById<TextView>(R.id.text_filter).text)
        notes.performClick()
        // Ten rows are expected, not all eleven notes, because the filtered list is paged again.
        // Every remaining row must be a note.
        idleUntil { activities(adapter).size == 10 && activities(adapter).all { it.type == "note" } }

        // A tap marks the activity read on the backend and opens its thread on the notes tab.
        val first = activities(adapter).first()
        list.scrollToPosition(0)
        idleUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val conversation = AppStart.nextStarted(feed, ConversationActivity::class.java)
        assertEquals("t-noted", conversation.getStringExtra("threadId"))
        assertEquals(ConversationActivity.TabType.NOTES.id, conversation.getStringExtra("currentTab"))
        // Reads ANN's feed straight from the backend state and polls until the tapped activity's
        // id comes back with isRead true. A single check could run before the mark reaches the
        // backend.
        idleUntil { state.liveFeed(AppStart.backendUser(ANN), 0, 20, emptyList())["data"].let { data ->
            (data as List<*>).any { (it as Map<*, *>)["activityId"] == first.activityId && it["isRead"] == true } } }
    }

    @Test
    fun anEmptyFeedShowsItsEmptyStateAndThatOfTheOneFilterSet() {
        val feed = openLiveFeed()
        val emptyState = feed.findViewById<TextView>(R.id.text_empty_state)
        // With nothing seeded, the test waits for the empty-state frame to become visible before
        // it reads the text, so the text is not read mid-load.
        idleUntil { feed.findViewById<View>(R.id.frame_empty_state).visibility == View.VISIBLE }
        assertEquals(feed.getString(R.string.livefeed_empty_state), emptyState.text)

        val spinner = feed.findViewById<Spinner>(R.id.spinner_filter)
        // The filter icon is not tapped here. Clicking the notes entry's dropdown view directly
        // must switch the text to the notes-specific empty message.
        spinner.adapter.getDropDownView(3, null, spinner).performClick()
        idleUntil { emptyState.text == feed.getString(R.string.livefeed_notes_empty_state) }
    }
}
