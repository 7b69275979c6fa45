/*
 * Checks threads against the server: unchecked ids are marked, fetched in minimal form, changed
 * ones are refetched in full, and ids the server no longer returns are deleted locally.
 */
package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.repository.thread.ThreadRepository

internal suspend fun ThreadListViewModel.checkHistoryIdOfThreads(threadsToCheck: List<Thread>?) {
    if (threadsToCheck.isNullOrEmpty()) {
        return
    }

    // Ids already in mUpdatedThreadIds are skipped, so each id is checked once.
    val threadIdsToCheck = threadsToCheck.map { it.id }.filter { !mUpdatedThreadIds.contains(it) }
    fillUpdatedThreadIds(threadIdsToCheck)

    val threadsMinimal = ThreadRepository.instance.fetchMinimalThreads(threadIdsToCheck)

    // A null result stops before any deletion, while an empty list marks every checked id as
    // deleted.
    if (threadsMinimal == null) {
        return
    }

    if (threadsMinimal.isNotEmpty()) {
        val idsToUpdate = ThreadRepository.instance.findThreadIdsToUpdate(threadsMinimal)
        fetchFullThreads(idsToUpdate, true)
    }

    // Threads no longer returned by the server are removed locally
    val deletedThreadIds = threadIdsToCheck.filter { id ->
        !threadsMinimal.any { it.id == id }
    }
    if (deletedThreadIds.isNotEmpty()) {
        ThreadRepository.instance.deleteThreadIds(deletedThreadIds)
    }
}
