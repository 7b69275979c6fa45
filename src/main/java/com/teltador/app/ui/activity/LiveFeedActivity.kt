/*
 * Shows a paged, filterable live feed of activities and opens the related conversation when one is
 * tapped. Rendering waits for the ViewModel's first non-null current user: that user starts the
 * first load, and each activity list from the ViewModel is then rebuilt with a load-more or
 * no-more footer and handed to the activity adapter. Filter rows toggle a checked flag, turn the
 * checked rows into repository activity types for the ViewModel and reload from the start. Loader,
 * list and empty-state views swap visibility as data arrives, mostly from coroutines in the
 * ViewModel's liveFeedScope.
 */
package com.teltador.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.transition.Slide
import android.view.Gravity
import android.view.View
import android.view.Window

import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.lifecycle.ViewModelProvider

import com.teltador.app.R
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.livefeed.LiveFeedActivityLoadMore
import com.teltador.app.apis.model.livefeed.LiveFeedActivityNoMore
import com.teltador.app.apis.model.livefeed.LiveFeedFilterItem
import com.teltador.app.databinding.ActivityLivefeedBinding
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.helpers.extension.startAnimatedActivity
import com.teltador.app.repository.LiveFeedRepository
import com.teltador.app.ui.adapter.livefeed.LiveFeedActivityAdapter
import com.teltador.app.ui.adapter.livefeed.LiveFeedFilterAdapter
import com.teltador.app.ui.viewModel.LiveFeedViewModel

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveFeedActivity: BaseActivity() {
    /**
     * Inflated lazily, on the first access in setContentView, so every later access returns the
     * same views.
     */
    internal val mBinding: ActivityLivefeedBinding by lazy {
        ActivityLivefeedBinding.inflate(layoutInflater)
    }
    private val mLiveFeedViewModel: LiveFeedViewModel by lazy {
        ViewModelProvider(this)[LiveFeedViewModel::class.java]
    }
    private var mFilterAdapter: LiveFeedFilterAdapter? = null
    private val mActivityAdapter = LiveFeedActivityAdapter()
    private var mFilters: List<LiveFeedFilterItem> = emptyList()
    private var mCurrentUser: CurrentUser? = null
    /**
     * The filter rows shown assign ALL through AUTOMATION, and the title row passes no type; NONE
     * is not set anywhere shown.
     */
    enum class LiveFeedFilterActivityType {
        NONE,
        ALL,
        SHARING,
        NOTES,
        TRACKING,
        AUTOMATION
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Window features must be requested before content is added, so this runs before
        // super.onCreate and setContentView. END is resolved to an absolute side: in a
        // left-to-right layout the slide comes from the right, and in right-to-left from the left.
        window.also {
            it.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)

            val direction = GravityCompat.getAbsoluteGravity(Gravity.END, resources.configuration.layoutDirection)

            val slideTransition = Slide(direction)

            it.enterTransition = slideTransition
        }
        super.onCreate(savedInstanceState)

        setContentView(mBinding.root)

        window?.also {
            Helper.setLightStatusBar(window = it)
        }

        // Created before initializeFilters because updateFilter reaches the adapter through a
        // null-safe call; with no adapter yet, the filter rows would never be set.
        mFilterAdapter = LiveFeedFilterAdapter(this@LiveFeedActivity).also {
            it.onItemClickListener {item ->
                selectedItem(item)
            }
        }
        mBinding.spinnerFilter.adapter = mFilterAdapter
        initializeFilters()

        mBinding.recyclerLivefeed.apply {
            adapter = mActivityAdapter
            layoutManager = RecyclerViewLinearLayout(this@LiveFeedActivity)
        }

        mActivityAdapter.also {
            it.setOnActivityClickListener {liveFeedActivity ->
                activityClicked(liveFeedActivity)
            }
            it.setOnLoadMoreClickListener {
                loadMoreClicked()
            }
        }

        mBinding.iconBack.setOnClickListener {
            onBackPressed()
        }

        mBinding.iconFilter.setOnClickListener {
            openFilter()
        }

        //Update view content
        mLiveFeedViewModel.liveFeedActivitiesLiveData.observe(this) {
            // Lists that arrive before a current user is known are not drawn, because updateList
            // needs mCurrentUser; currentUserChange draws them later.
            activitiesChange(it)
        }
        mLiveFeedViewModel.currentUserLiveData.observe(this) {
            currentUserChange(it)
        }

        mLiveFeedViewModel.startLiveFeedRealtime()
    }

    //region - Come from ViewModel
    private fun activitiesChange(activities: List<com.teltador.app.apis.model.livefeed.LiveFeedActivity>?) = mLiveFeedViewModel.liveFeedScope.launch(Dispatchers.Default) {
        // A null list is skipped, so the last rendered list stays on screen.
        activities?.also {
            updateList(activities = it)
        }
    }

    private fun currentUserChange(currentUser: CurrentUser?) = mLiveFeedViewModel.liveFeedScope.launch(Dispatchers.Default) {
        // Equality here uses equals, so a repeated emission of an equal user does nothing, and a
        // null user never clears the stored one.
        if (currentUser == null || mCurrentUser == currentUser) {
            return@launch
        } else {
            // Only the first non-null user triggers loadData; later user changes just redraw the
            // current list, because the adapter is given the user along with the data.
            val isFirst = mCurrentUser == null

            mCurrentUser = currentUser

            if (isFirst) {
                // Load the live feed only now
                loadData()
            }

            // Takes the latest LiveData value, or an empty list when none has arrived yet.
            val activities = mLiveFeedViewModel.liveFeedActivitiesLiveData.value ?: emptyList()

            updateList(activities = activities)
        }
    }
    //endregion

    //region - Initialization
    private fun initializeFilters() {
        // Add filter values
        val filterTitle = getString(R.string.livefeed_filter_title)
        val filterAll = getString(R.string.livefeed_filter_all)
        val filterSharing = getString(R.string.livefeed_filter_sharing)
        val filterNotes = getString(R.string.livefeed_filter_notes)
        val filterTracking = getString(R.string.livefeed_filter_tracking)
        val filterAutomation = getString(R.string.livefeed_filter_automation)

        // Order matters: index 0 must be the title row, because selectedItem treats index 0 and
        // lower as a click to ignore.
        mFilters = listOf(
                LiveFeedFilterItem(text = filterTitle, isTitle = true),
                LiveFeedFilterItem(text = filterAll, type = LiveFeedFilterActivityType.ALL),
                LiveFeedFilterItem(text = filterSharing, type = LiveFeedFilterActivityType.SHARING),
                LiveFeedFilterItem(text = filterNotes, type = LiveFeedFilterActivityType.NOTES),
                LiveFeedFilterItem(text = filterTracking, type = LiveFeedFilterActivityType.TRACKING),
                LiveFeedFilterItem(text = filterAutomation, type = LiveFeedFilterActivityType.AUTOMATION)
        )

        // Pushes the new rows to the adapter and sets the filter icon color.
        updateFilter()
    }
    //endregion

    //region - Data Loading
    internal suspend fun updateList(activities: List<com.teltador.app.apis.model.livefeed.LiveFeedActivity>) = withContext(Dispatchers.Default) {
        // Nothing happens unless both the current user and its user are non-null. The list is the
        // activities plus one footer, so 10 activities with more to fetch give 11 items ending in
        // a load-more row; each rebuild creates that row with a new random number.
        mCurrentUser?.let { current ->
            current.user?.let { user ->
                val data = activities.toMutableList<BaseListItem>().also { aList ->
                    if (aList.isNotEmpty()) {
                        // noMoreActivities comes from the ViewModel; it picks the footer here and,
                        // for an empty list, decides whether the empty state shows.
                        if (mLiveFeedViewModel.noMoreActivities) {
                            aList.add(LiveFeedActivityNoMore())
                        } else {
                            aList.add(LiveFeedActivityLoadMore(Random.nextInt()))
                        }
                    } else {
                        // First batch is empty
                        if (mLiveFeedViewModel.noMoreActivities) {
                            // No more activities to load
                            showEmptyState()
                        }
                    }
                }

                // Should scroll to top if opening new item and the first is not the new one.
                // Do not go back to top if new activities is side using load more button
                val shouldScrollToTop = (mActivityAdapter.getItemAtPosition(0) != data.getOrNull(0))

                mActivityAdapter.updateListFromData(data, user) {
                    // The list jumps to the top only when it is short and its first item changed.
                    // Eleven items, such as 10 activities plus a footer, can scroll; after a load
                    // more adds rows, the size is over 11 and the position is kept.
                    if (data.size <= 11 && shouldScrollToTop) {
                        mBinding.recyclerLivefeed.layoutManager?.scrollToPosition(0)
                    }

                    // An empty list leaves the loader or empty state as it was. With more still to
                    // fetch, the loader stays until data arrives.
                    if (data.isNotEmpty()) {
                        hideLoader()
                        hideEmptyState()
                    }
                }
            }
        }
    }

    /**
     * hideEmptyState makes the list visible and displayLoader then hides it again, so this order
     * leaves only the loader on screen.
     */
    private fun loadData() = mLiveFeedViewModel.liveFeedScope.launch(Dispatchers.Main) {
        // Clear empty state. Will be added again if needed
        hideEmptyState()

        // Show loader
        displayLoader()

        // Load live feed activities
        mLiveFeedViewModel.loadData()
    }

    private fun displayLoader() {
        // INVISIBLE keeps the list's layout space while the progress view shows.
        mBinding.recyclerLivefeed.visibility = View.INVISIBLE
        mBinding.progressLoader.visibility = View.VISIBLE
    }

    internal fun hideLoader() {
        mBinding.recyclerLivefeed.visibility = View.VISIBLE
        mBinding.progressLoader.visibility = View.GONE
    }
    //endregion

    //region - Clicks Actions
    private fun activityClicked(liveFeedActivity: com.teltador.app.apis.model.livefeed.LiveFeedActivity) {
        // Open thread or conversation
        var threadId: String? = liveFeedActivity.threadId
        // Types not matched below keep the activity's own threadId and open the conversation tab.
        var currentTab = ConversationActivity.TabType.CONVERSATION

        when (liveFeedActivity.type) {
            LiveFeedRepository.LiveFeedActivityType.ASSIGNMENT.type -> {
                currentTab = ConversationActivity.TabType.CONVERSATION
            }
            LiveFeedRepository.LiveFeedActivityType.NOTE.type -> {
                currentTab = ConversationActivity.TabType.NOTES
            }
            LiveFeedRepository.LiveFeedActivityType.EMAIL_ASSIGNMENT.type -> {
                // Change the thread Id with the shared one
                threadId = liveFeedActivity.sharedEmailData?.toThreadId
                currentTab = ConversationActivity.TabType.CONVERSATION
            }
            LiveFeedRepository.LiveFeedActivityType.TRACKED.type -> {
                // Tracking is opening the same screen. Goal is to scroll to the target tracking section
                currentTab = ConversationActivity.TabType.ACTIVITY_STREAM
            }
        }

        // Update activity status
        mLiveFeedViewModel.markActivityAsRead(liveFeedActivity)

        // Start opening activity of selected item
        threadId?.also { _ ->
            Intent(this, ConversationActivity::class.java).also {

                // Add thread selected
                it.putExtra("threadId", threadId)
                // The tab is passed by its id, not the enum value.
                it.putExtra("currentTab", currentTab.id)

                startAnimatedActivity(intent = it)
            }
        }
    }

    private fun loadMoreClicked() {
        // Clicks reach here only through the load-more footer that updateList appends while
        // noMoreActivities is false.
        mLiveFeedViewModel.fetchNextPage()
    }
    //endregion

    //region - Filters
    private fun openFilter() {
        mBinding.spinnerFilter.showDropDown()
    }

    private fun selectedItem(item: LiveFeedFilterItem) = mLiveFeedViewModel.liveFeedScope.launch(Dispatchers.Default) {
        // indexOf uses equals and returns -1 when the item is not found.
        val selectedIndex = mFilters.indexOf(item)

        if (selectedIndex <= 0) {
            // Ignore first title item and not found
            return@launch
        }

        // The item is toggled in place, then put back at the same index in a new list, so the
        // title row stays at index 0 and mFilters is replaced rather than changed.
        item.isChecked = !item.isChecked
        // Update selected elements
        mFilters = mFilters.toMutableList().also {aMutableList ->
            // Remove the item from the list
            aMutableList.removeAt(selectedIndex)
            // Insert the updated item at the same index
            aMutableList.add(selectedIndex, item)
        }

        // updateFilter and updateActivityTypes each launch their own coroutine and return without
        // waiting, so the dropdown can close before they finish.
        updateFilter()

        updateActivityTypes()

        withContext(Dispatchers.Main) {
            mBinding.spinnerFilter.hideDropDown()
        }
    }

    private fun updateFilter() = mLiveFeedViewModel.liveFeedScope.launch(Dispatchers.Default) {
        // Update filter list
        mFilterAdapter?.updateList(mFilters.map {
            // The adapter gets a new list of clone() results instead of the entries held in
            // mFilters.
            it.clone()
        })

        // The title row is never checked, so the icon is blue only while a type filter is set.
        val iconColor = if (mFilters.any {it.isChecked}) {
            ContextCompat.getColor(this@LiveFeedActivity, R.color.blue_light)
        } else {
            ContextCompat.getColor(this@LiveFeedActivity, R.color.grey_light_75)
        }

        // Change color if at least one or no filter is set
        mBinding.iconFilter.iconColor = iconColor
    }

    /**
     * Checking ALL overrides everything: the list stays empty and all other checks are ignored.
     * With nothing checked it is empty as well. For example, SHARING and NOTES give ASSIGNMENT,
     * SHARED_LABELS, EMAIL_ASSIGNMENT and NOTE.
     */
    private fun updateActivityTypes() = mLiveFeedViewModel.liveFeedScope.launch(Dispatchers.Default) {
        val types = mutableListOf<LiveFeedRepository.LiveFeedActivityType>()

        if (mFilters.none { it.isChecked && it.type == LiveFeedFilterActivityType.ALL }) {
            mFilters.forEach {
                if (it.isChecked) {
                    // Add elements in the list
                    when (it.type) {
                        LiveFeedFilterActivityType.SHARING -> {
                            types.addAll(listOf(
                                    LiveFeedRepository.LiveFeedActivityType.ASSIGNMENT,
                                    LiveFeedRepository.LiveFeedActivityType.SHARED_LABELS,
                                    LiveFeedRepository.LiveFeedActivityType.EMAIL_ASSIGNMENT
                            ))
                        }
                        LiveFeedFilterActivityType.AUTOMATION -> {
                            types.addAll(listOf(
                                    LiveFeedRepository.LiveFeedActivityType.MEETING,
                                    LiveFeedRepository.LiveFeedActivityType.SEQUENCE
                            ))
                        }
                        LiveFeedFilterActivityType.NOTES -> {
                            types.add(LiveFeedRepository.LiveFeedActivityType.NOTE)
                        }
                        LiveFeedFilterActivityType.TRACKING -> {
                            types.add(LiveFeedRepository.LiveFeedActivityType.TRACKED)
                        }
                        else -> {}
                    }
                }
            }
        }

        // Update the activity types
        mLiveFeedViewModel.setLiveFeedTypes(types.toList())

        // Reload data
        loadData()
    }
    //endregion

    //region - Empty state
    internal fun hideEmptyState() {
        // Called before the loader is shown, and again after any non-empty list is rendered.
        mBinding.recyclerLivefeed.visibility = View.VISIBLE
        mBinding.frameEmptyState.visibility = View.GONE
    }

    private suspend fun showEmptyState() = mLiveFeedViewModel.liveFeedScope.launch(Dispatchers.Default) {
        // Show empty state info if data is empty
        val selectedFilter = mFilters.firstOrNull { it.isChecked }
        // Counting all checked rows lets a single check be told apart from several. For example,
        // NOTES alone gives the notes message, while NOTES and TRACKING together give the generic
        // one.
        val selectedFilterCount = mFilters.count { it.isChecked }
        var emptyStateResource = R.string.livefeed_empty_state

        // A type-specific message shows only when exactly one filter is checked. ALL or AUTOMATION
        // alone keeps the generic message.
        if (selectedFilterCount == 1 && selectedFilter?.isChecked == true) {
            // One item is checked, get the state
            when (selectedFilter.type) {
                LiveFeedFilterActivityType.SHARING -> {
                    emptyStateResource = R.string.livefeed_sharing_empty_state
                }
                LiveFeedFilterActivityType.TRACKING -> {
                    emptyStateResource = R.string.livefeed_tracking_empty_state
                }
                LiveFeedFilterActivityType.NOTES -> {
                    emptyStateResource = R.string.livefeed_notes_empty_state
                }
                else -> {}
            }
        }

        // The views change only on the main thread. The loader and the list are both removed so
        // that only the message frame remains.
        withContext(Dispatchers.Main) {
            mBinding.apply {
                progressLoader.visibility = View.GONE
                recyclerLivefeed.visibility = View.GONE
                frameEmptyState.visibility = View.VISIBLE

                textEmptyState.text = getString(emptyStateResource)
            }
        }
    }
    //endregion
}
