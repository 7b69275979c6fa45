/*
 * Drops duplicate threads, fills in their data, then turns them through a bulk into list items.
 */
package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.thread.Thread

internal suspend fun ThreadListViewModel.buildThreadListItems(threads: List<Thread>):
        List<BaseListItem> {
    val keys: HashSet<String> = HashSet()
    // HashSet.add returns false for a repeated id, so only the first thread with each id stays.
    val uniqueThreads = threads.filter { keys.add(it.id) }
    fillThreadData(uniqueThreads)
    val bulk = buildBulk(uniqueThreads)
    return buildThreadListFromBulk(bulk)
}
