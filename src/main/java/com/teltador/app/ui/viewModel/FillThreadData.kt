package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.thread.Thread

suspend fun ThreadListViewModel.fillThreadData(threads: List<Thread>) {
    // No threads means the assignment, note and tracker lookups are skipped.
    if (threads.isEmpty()) return
    val threadAssignments = getThreadAssignments()
    val notes = getNotes()
    val trackers = getTrackers()
    // With nothing to apply, every thread keeps the shared, assignee, notes and tracker values it
    // already had.
    if (threadAssignments.isEmpty() && notes.isEmpty() && trackers.isEmpty()) return
    threads.forEach { thread ->
        val threadAssignment = threadAssignments.firstOrNull { it.threadId == thread.id }
        thread.isShared = threadAssignment != null
        thread.assignee = threadAssignment?.assignee
        thread.notes = notes.filter { it.threadId == thread.id }
        // A tracker belongs to the thread either by thread id or by one of its message ids
        thread.trackerCount = trackers.filter { it.threadId == thread.id || thread.hasMessageId(it.messageId) }.sumOf { it.opensCount }
    }
}
