/*
 * Drives a paged live feed: each fetch asks the repository to load one page of ten activities at
 * the current offset, then widens the query limit so the observed list covers every page loaded so
 * far. The query holds a limit and activity types, and a switchMap swaps the repository observable
 * whenever a changed query is published. loadData restarts from the first page, while
 * fetchNextPage advances one page. All work runs in liveFeedScope, which is cancelled when the
 * ViewModel is cleared.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.livefeed.LiveFeedActivity
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.LiveFeedRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class LiveFeedViewModel : RealtimeViewModel() {
    companion object {
        /**
         * Page size, used both as the fetch size and as the step by which the offset and the
         * observed limit grow.
         */
        const val LIVE_FEED_LIMIT = 10
    }

    private data class LiveFeedActivityQuery(
        val limit: Int = 0,
        val types: List<LiveFeedRepository.LiveFeedActivityType> = emptyList()
    )

    /**
     * True while a repository fetch runs; any fetch started meanwhile returns without doing
     * anything.
     */
    private var mIsLoading: Boolean = false
    /**
     * fetchNextPage takes this with tryLock, so overlapping page requests are dropped rather than
     * queued.
     */
    private val mPageMutex = Mutex()
    private var mOffset: Int = 0
    /**
     * Set when a fetch returns zero rows and reset only by loadData.
     */
    var noMoreActivities: Boolean = false
    /**
     * With a SupervisorJob, one failed launch does not cancel the scope or its other launches.
     */
    val liveFeedScope = CoroutineScope(SupervisorJob())

    private val mQueryLiveData = MutableLiveData(LiveFeedActivityQuery())

    /**
     * Each newly published query replaces the observed source with the repository observable for
     * that limit and those types.
     */
    val liveFeedActivitiesLiveData: LiveData<List<LiveFeedActivity>> =
        Transformations.switchMap(mQueryLiveData) {
            LiveFeedRepository.instance.getAllOfUserIdObservable(
                limit = it.limit,
                types = it.types
            )
        }
    val currentUserLiveData: LiveData<CurrentUser?> =
        CurrentUserRepository.instance.getCurrentUserObservable()

    override fun onCleared() {
        liveFeedScope.cancel()
        super.onCleared()
    }

    fun loadData() = liveFeedScope.launch(Dispatchers.Default) {
        noMoreActivities = false
        mOffset = 0
        // Drops the observed limit to 0 before refetching; the fetch then raises it to 10.
        setLiveFeedLimit(0)
        fetchLiveFeedActivities()
    }

    fun fetchNextPage(): Job = liveFeedScope.launch(Dispatchers.Default) {
        if (!mPageMutex.tryLock())
            return@launch
        try {
            if (mIsLoading)
                return@launch

            // The offset moves a whole page, e.g. from 10 to 20, and the fetch then sets the limit
            // to 30.
            mOffset += LIVE_FEED_LIMIT
            fetchLiveFeedActivities()
        } finally {
            mPageMutex.unlock()
        }
    }

    private suspend fun fetchLiveFeedActivities() = withContext(Dispatchers.Default) {
        if (mIsLoading)
            return@withContext

        mIsLoading = true

        // Types come from the current query, so fetched pages match the filter being observed.
        val count = LiveFeedRepository.instance.fetchLiveFeedActivities(
            offset = mOffset,
            limit = LIVE_FEED_LIMIT,
            types = mQueryLiveData.value?.types ?: emptyList()
        )

        if (count == 0)
            noMoreActivities = true

        // Runs even when count is 0, so the window still grows past the empty page.
        setLiveFeedLimit(mOffset + LIVE_FEED_LIMIT)
        mIsLoading = false
    }

    // Publishes the query on the main thread, only when it actually changed.
    private suspend fun setQuery(newQuery: LiveFeedActivityQuery) =
        withContext(Dispatchers.Default) {
            val currentQuery = mQueryLiveData.value
            if (
                currentQuery == null ||
                currentQuery.limit != newQuery.limit ||
                currentQuery.types != newQuery.types
            ) {
                withContext(Dispatchers.Main) {
                    mQueryLiveData.value = newQuery
                }
            }
        }

    /**
     * Keeps the current types, or uses empty types if no query is set.
     */
    suspend fun setLiveFeedLimit(newLimit: Int) = withContext(Dispatchers.Default) {
        mQueryLiveData.value
            ?.types
            ?.let {
                setQuery(LiveFeedActivityQuery(limit = newLimit, types = it))
            } ?: setQuery(LiveFeedActivityQuery(limit = newLimit))
    }

    /**
     * Keeps the current limit, or uses 0 if no query is set.
     */
    suspend fun setLiveFeedTypes(newTypes: List<LiveFeedRepository.LiveFeedActivityType>) =
        withContext(Dispatchers.Default) {
            mQueryLiveData.value
                ?.limit
                ?.let {
                    setQuery(LiveFeedActivityQuery(limit = it, types = newTypes))
                } ?: setQuery(LiveFeedActivityQuery(types = newTypes))
        }

    fun markActivityAsRead(activity: LiveFeedActivity): Job = liveFeedScope.launch(Dispatchers.Default) {
        LiveFeedRepository.instance.markActivityAsRead(activity)
    }
}
