/*
 * Picks the ids of threads that need refreshing, keeping the input order. Without a query, a
 * thread is picked only if the stored copy lacks its historyId; with a query, every thread is
 * picked.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Response

internal suspend fun ThreadRepository.findThreadIdsToUpdate(
    threads: List<Response.Thread>,
    hasQuery: Boolean
): List<String> {

    val threadsToUpdate: ArrayList<Response.Thread> = ArrayList()

    for (thread in threads) {

        val isNewThreadOrNewVersion =
            if (!hasQuery) {
                // Each thread costs one stored-version check.
                haveLastVersionOfThreadId(thread.id, thread.historyId).not()
            } else {
                // Threads coming from a query are always updated
                true
            }

        if (isNewThreadOrNewVersion) {
            threadsToUpdate += thread
        }
    }
    return threadsToUpdate.map { it.id }
}
