/*
 * Assigns a thread to a team member by e-mail: in offline mode the request goes into the offline
 * action queue, and otherwise it is sent to the assign endpoint.
 */
package com.teltador.app.repository

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.AssignThreadQueueItem
import com.teltador.app.ui.activity.BaseActivity

suspend fun ThreadAssignmentRepository.assignThreadBody(
    threadId: String,
    teamMemberEmail: String,
    teltadorInstance: Teltador,
    canBeEnqueued: Boolean
) {
    // In offline mode the assignment is queued only when canBeEnqueued is true; if it is false,
    // nothing is queued or sent.
    when (BaseActivity.isOfflineMode()) {
        true -> {
            if (canBeEnqueued) {
                OfflineActionQueue.enqueue(AssignThreadQueueItem(threadId, teamMemberEmail))
            }
        }
        false -> {
            // The call waits for sign-in and starts with retryLeft 3, and its result is not used.
            Teltador.call(
                Endpoints::assign,
                teltadorInstance,
                *arrayOf(Request.AssignBody(threadId, teamMemberEmail)),
                awaitSignIn = true,
                retryLeft = 3
            )
        }
    }
}
