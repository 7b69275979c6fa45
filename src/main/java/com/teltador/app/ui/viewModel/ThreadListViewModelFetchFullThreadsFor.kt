/*
 * Fetches full threads, tags them with the query and saves them, then, unless saveOnly, sets the
 * loader state from paging and stops refreshing.
 */
package com.teltador.app.ui.viewModel

import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.adapter.ThreadListAdapter
import kotlinx.coroutines.delay

internal suspend fun ThreadListViewModel.fetchFullThreadsFor(
    threadIds: List<String>,
    saveOnly: Boolean,
    q: String? = null
) {
    val threads = ThreadRepository.instance.fetchFullThreadsForList(threadIds)
    threads.forEach {
        // A null or empty query leaves each thread's query unchanged.
        if (!q.isNullOrEmpty()) it.query = q
    }
    saveThreads(threads)
    delay(100)
    if (saveOnly) return
    if (mNextPageToken.isEmpty()) {
        setLoaderState(ThreadListAdapter.LoaderState.FINISHED)
    } else {
        // With no limit this counts as 0; 80 becomes 100, giving LOAD_MORE, while 60 becomes 80,
        // giving LOADED.
        var limit = mQueryParametersLiveData.value?.limit ?: 0
        limit += 20
        // Past 100 results, further loading is left to the user
        if (limit >= 100) {
            setLoaderState(ThreadListAdapter.LoaderState.LOAD_MORE)
        } else {
            setLoaderState(ThreadListAdapter.LoaderState.LOADED)
        }
    }
    setRefreshingState(false)
}
