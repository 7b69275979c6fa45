/*
 * Sends a thread's ticket status change to the server when online, or queues it for later when
 * offline and the caller allows queuing.
 */
package com.teltador.app.repository

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.ChangeTicketStatusQueueItem
import com.teltador.app.ui.activity.BaseActivity

suspend fun updateTicketStatusBody(threadId: String, ticketStatus: ThreadAssignment.TicketStatus, teltador: Teltador, canBeEnqueued: Boolean) {
    // Online, the request body carries only the status id, with awaitSignIn set and retryLeft of
    // 3.
    if (!BaseActivity.isOfflineMode()) Teltador.call(
        Endpoints::updateTicketStatus, teltador,
        *arrayOf(threadId, Request.CloseTicketBody(ticketStatus.id)),
        awaitSignIn = true, retryLeft = 3
    )
    else if (canBeEnqueued)
        // Offline with canBeEnqueued false, nothing is sent or stored and no error is raised.
        OfflineActionQueue.enqueue(ChangeTicketStatusQueueItem(threadId, ticketStatus))
}
