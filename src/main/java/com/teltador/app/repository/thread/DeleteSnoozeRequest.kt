/*
 * Removes snoozes from the given threads. Online, it calls the deleteSnooze endpoint with
 * awaitSignIn set and retryLeft set to 3. Offline, it queues a DeleteSnoozeQueueItem, but only
 * when canBeEnqueued is true.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.DeleteSnoozeQueueItem
import com.teltador.app.ui.activity.BaseActivity

internal suspend fun deleteSnoozeRequest(
    threadIds: List<String>,
    teltadorInstance: Teltador,
    canBeEnqueued: Boolean
) {
    if (!BaseActivity.isOfflineMode) {
        Teltador.call(
            Endpoints::deleteSnooze,
            teltadorInstance,
            Request.DeleteSnoozeBody(
                threadIds
            ),
            awaitSignIn = true,
            retryLeft = 3
        )
    } else if (canBeEnqueued)
        // Without braces, only this enqueue call belongs to the else-if branch.
        OfflineActionQueue.enqueue(DeleteSnoozeQueueItem(threadIds))
}
