/*
 * Turns the view model's label selection into a thread LiveData source and attaches it with
 * emitSource. Special labels use their own repository queries; otherwise one id or the first two
 * ids pick the query.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.LiveDataScope
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.repository.thread.ThreadRepository

internal suspend fun ThreadListViewModel.collectThreads(
    scope: LiveDataScope<List<Thread>>,
    queryParameters: ThreadListViewModel.QueryParameters
) {
    val labelIds = queryParameters.labelIds
    if (labelIds.isNullOrEmpty()) return

    val limit = queryParameters.limit
    // An empty search string is passed as null.
    val query = queryParameters.q.takeIf { it.isNotEmpty() }

    // Emits an empty list when the labels change, so old threads don't stay on screen;
    // previousLabelIds keeps the last selection between calls.
    if (previousLabelIds != queryParameters.labelIds) scope.emit(emptyList())
    previousLabelIds = queryParameters.labelIds

    when {
        isAllMailLabel() -> ThreadRepository.instance.getAllMail(limit, query).run { scope.emitSource(this) }
        isTrackedLabel() -> ThreadRepository.instance.getTrackedList(limit).run { scope.emitSource(this) }
        isScheduledLabel() -> ThreadRepository.instance.getScheduledList(limit).run { scope.emitSource(this) }
        // With three ids, only the first two are queried.
        labelIds.size != 1 -> (labelIds.getOrNull(0) to labelIds.getOrNull(1)).let { (labelId1, labelId2) ->
            if (labelId1 == null || labelId2 == null) return
            ThreadRepository.instance.getWithLabelIdObservable(labelId1, labelId2, limit, query)
        }.run { scope.emitSource(this) }
        else -> labelIds.firstOrNull()?.let {
            ThreadRepository.instance.getWithLabelIdObservable(it, limit, query)
        }?.run { scope.emitSource(this) }
    }
}
