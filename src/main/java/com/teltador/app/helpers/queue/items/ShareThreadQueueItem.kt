package com.teltador.app.helpers.queue.items

import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.ShareThreadQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareThreadQueueItem(
    val threadId: String,
    val subject: String,
    val sharedEmail: String
): ActionQueueItem() {

    override val queueType = QueueItem.QueueType.SHARE_THREAD

    /**
     * Database writes run on Dispatchers.Default whatever dispatcher the caller uses.
     */
    override suspend fun insertInDb() {
        withContext(Dispatchers.Default) {
            ShareThreadQueueItemRepository.instance.insert(this@ShareThreadQueueItem)
        }
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?) {
        withContext(Dispatchers.Default) {
            // Without a Teltador instance the share is skipped silently. gapiInstance is never used
            // here.
            teltadorInstance?.let { ShareThreadQueueItemRepository.instance.share(this@ShareThreadQueueItem, it) }
        }
    }

    override suspend fun deleteInDb() {
        withContext(Dispatchers.Default) {
            ShareThreadQueueItemRepository.instance.delete(this@ShareThreadQueueItem)
        }
    }
}
