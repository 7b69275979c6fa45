/*
 * Fetches minimal conversation data for the given thread ids from the Teltador backend, then saves
 * the thread assignments and notes it returns.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.repository.NoteRepository
import com.teltador.app.repository.ThreadAssignmentRepository

internal suspend fun Teltador.fetchThreadsData(threadIds: List<String>?) {
    // A null or empty id list, a null result, a null field or a non-200 status saves nothing.
    if (!threadIds.isNullOrEmpty()) {
        val teltador = Teltador.instance

        val res = Teltador.call(
            Endpoints::conversations, teltador, *arrayOf("minimal", threadIds), awaitSignIn = true, retryLeft = 3
        ) ?: return
        if (!res.allFieldAreNotNull() || res.meta.status != 200) return
        // Copies each item's threadId onto its sharing record so that the saved assignments keep
        // their thread.
        res.data.forEach { i -> i.sharing?.threadId = i.threadId }
        val notes = res.data.flatMap { i -> i.notes ?: listOf() }

        ThreadAssignmentRepository.getInstance().saveFetchedThreadAssignments(res.data.mapNotNull { it.sharing })
        NoteRepository.instance.saveFetchedNotes(notes, threadIds)
    }
}
