/*
 * Creates a snooze on the given threads. Online, it calls the createSnooze endpoint with
 * awaitSignIn set and retryLeft set to 3. Offline, it queues the action for later, but only when
 * canBeEnqueued is true; otherwise nothing happens.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.CreateSnoozeQueueItem
import com.teltador.app.ui.activity.BaseActivity
import java.util.Calendar

internal suspend fun createSnoozeRequest(
    threadIds: List<String>,
    timestamp: Long,
    ifNoReply: Boolean,
    teltadorInstance: Teltador,
    canBeEnqueued: Boolean
) {
    if (!BaseActivity.isOfflineMode) {
        // Timestamps are sent to the API in seconds
        Teltador.call(
            Endpoints::createSnooze,
            teltadorInstance,
            Request.CreateSnoozeBody(
                threadIds,
                "snooze",
                Request.SnoozeTimer(timestamp / 1000),
                Calendar.getInstance().timeInMillis / 1000,
                ifNoReply
            ),
            awaitSignIn = true,
            retryLeft = 3
        )
    } else if (canBeEnqueued) {
        // The queued item keeps the timestamp in milliseconds. Only the online body divides by
        // 1000, which truncates, so 90500 becomes 90.
        OfflineActionQueue.enqueue(
            CreateSnoozeQueueItem(
                threadIds,
                timestamp,
                ifNoReply
            )
        )
    }
}
