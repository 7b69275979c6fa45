package com.teltador.app.helpers.queue.items

import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.ModifyLabelQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ModifyLabelQueueItem(
    val threadIds: List<String>,
    val addLabelIds: List<String>,
    val removeLabelIds: List<String>
) : ActionQueueItem() {
    override val queueType = QueueType.MODIFY_LABEL

    /**
     * Repository calls run on Dispatchers.Default, not on the caller's dispatcher.
     */
    override suspend fun insertInDb(): Unit = withContext(Dispatchers.Default) {
        ModifyLabelQueueItemRepository.instance.insert(this@ModifyLabelQueueItem)
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?): Unit =
        withContext(Dispatchers.Default) {
            // With a null Gapi nothing is sent and process returns normally, so a caller cannot
            // tell a skipped item from a sent one.
            gapiInstance?.let {
                ModifyLabelQueueItemRepository.instance.modifyLabel(this@ModifyLabelQueueItem, gapiInstance)
            }
        }

    override suspend fun deleteInDb(): Unit = withContext(Dispatchers.Default) {
        ModifyLabelQueueItemRepository.instance.delete(this@ModifyLabelQueueItem)
    }
}
