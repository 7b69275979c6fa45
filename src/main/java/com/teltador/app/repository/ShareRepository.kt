/*
 * Runs share-related server calls on Dispatchers.Default, each waiting for sign-in before the
 * request goes out. A thread share is sent straight away unless the app is in offline mode, in
 * which case it goes to the offline queue when the caller allows it. Two lookups convert a shared
 * email id and a thread id, yielding null unless the reply is non-null, fully populated and has
 * status 200.
 */
package com.teltador.app.repository

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.ShareThreadQueueItem
import com.teltador.app.ui.activity.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareRepository private constructor() {

    companion object {
        private const val TAG = "[ShareRepository]"

        /**
         * Built on first access; the private constructor keeps this the only instance.
         */
        val instance: ShareRepository by lazy { ShareRepository() }
    }

    suspend fun share(
        threadId: String, subject: String, sharedEmail: String,
        canBeEnqueued: Boolean = true, teltadorInstance: Teltador = Teltador.instance
    ) {
        withContext<Unit>(Dispatchers.Default) {
            // The mode is checked at call time; when offline with canBeEnqueued false, the share
            // is neither sent nor stored.
            if (!BaseActivity.isOfflineMode()) {
                Teltador.call(
                    Endpoints::shareThread, teltadorInstance,
                    Request.ShareBody(threadId, subject, sharedEmail, true),
                    awaitSignIn = true
                )
            } else {
                // Offline: keep the share for later if allowed
                if (canBeEnqueued)
                    OfflineActionQueue.enqueue(ShareThreadQueueItem(threadId, subject, sharedEmail))
            }
        }
    }

    suspend fun tryConvertSharedEmailId(sharedEmailId: String): String? = withContext(Dispatchers.Default) {
        val response = Teltador.call(
            Endpoints::convertSharedEmailId, Teltador.instance,
            Request.ConvertSharedEmailIdBody(listOf(sharedEmailId)),
            awaitSignIn = true
        )

        if (
            response != null &&
            response.allFieldAreNotNull() &&
            response.meta.status == 200
        ) {
            // One id is sent as a one-element list, so the answer is the first element of the
            // first entry; an empty list at either level gives null.
            return@withContext response.data.firstOrNull()?.firstOrNull()
        }

        return@withContext null
    }

    suspend fun tryToConvertThreadIdToSharedEmailId(threadId: String): String? = withContext(Dispatchers.Default) {
        val response = Teltador.call(Endpoints::convertThreadId, Teltador.instance, threadId, awaitSignIn = true)

        if (
            response != null &&
            response.allFieldAreNotNull() &&
            response.meta.status == 200
        ) {
            return@withContext response.data
        }

        return@withContext null
    }

}
