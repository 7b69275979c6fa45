/*
 * Builds one page of tracked threads by loading trackers for the limit and offset and fetching
 * minimal threads for their distinct thread ids.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Response

internal suspend fun fetchTrackedList(limit: Int, offset: Int, repository: ThreadRepository): Response.ThreadList {
    val threadsCount = TrackerRepository.instance.getTrackerCount()

    val trackedItems = TrackerRepository.instance
        .getAllSortedByTimestampLimitedNotObservable(limit, offset) ?: listOf()

    val threadsId = trackedItems.map { item -> item.threadId }.distinct()
    val threads = repository.fetchMinimalThreads(threadsId) ?: listOf()
    // The next page starts at offset + limit while more trackers remain
    val nextPageToken: String = if (limit + offset >= threadsCount ?: 0) "" else (offset + limit).toString()

    // Worked example: limit 20, offset 40 and 55 trackers give 60 >= 55, so the empty token marks
    // the last page; a null count is treated as 0.
    return Response.ThreadList(threads.toMutableList(), threadsCount ?: 0, nextPageToken)
}
