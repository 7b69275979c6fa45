/*
 * Opens a ticket for a thread, but only when the thread is shared.
 */
package com.teltador.app.features

import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.repository.ThreadAssignmentRepository

suspend fun openBlock(thread: Thread) {
    if (!thread.isShared) return
    ThreadAssignmentRepository.getInstance().openTicket(thread.id)
}
