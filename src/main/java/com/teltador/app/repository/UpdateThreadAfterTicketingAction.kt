package com.teltador.app.repository

import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.repository.thread.ThreadRepository

suspend fun ThreadAssignmentRepository.updateThreadAfterTicketingAction(
    threadId: String,
    oldThreadAssignment: ThreadAssignment
) {
    val thread = ThreadRepository.instance.getById(threadId)
    val threadAssignment = getByThreadId(threadId)

    // Does nothing unless both the thread and its stored assignment exist, then delegates to the
    // overload taking both.
    if (thread != null && threadAssignment != null) {
        updateThreadAfterTicketingAction(thread, threadAssignment, oldThreadAssignment)
    }
}
