/*
 * Builds one page of a thread list from stored schedules: the page's thread ids are fetched in
 * minimal form, and the total schedule count sets the size estimate and next page token.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.model.user.Schedule

internal suspend fun fetchScheduledListBody(
    limit: Int,
    offset: Int,
    threadRepository: ThreadRepository
): Response.ThreadList {
    val schedulesCount: Int =
        ScheduleRepository.getInstance().getScheduleCount() ?: 0
    val schedulesLimited: List<Schedule>? =
        ScheduleRepository.getInstance().getAllLimited(
            limit = limit,
            offset = offset
        )
    // A thread with several schedules is fetched once, and a null page gives no ids.
    val threadIds = schedulesLimited.orEmpty()
        .map { it.threadId }
        .distinct()
    val threads: List<Response.Thread>? =
        threadRepository.fetchMinimalThreads(
            threadIds = threadIds
        )
    return Response.ThreadList(
        threads = threads.orEmpty().toMutableList(),
        resultSizeEstimate = schedulesCount,
        nextPageToken =
            if (limit + offset < schedulesCount) "${offset + limit}"
            else ""
    )
}
