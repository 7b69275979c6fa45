package com.teltador.app.helpers.queue.items

import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.UnTagConversationQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Queued removal of one tag from one thread. The item is stored, replayed and removed through
 * UnTagConversationQueueItemRepository.
 */
class UnTagConversationQueueItem(
  val threadId: String,
  val tagId: String,
) : ActionQueueItem() {
  override val queueType = QueueItem.QueueType.UN_TAG_CONVERSATION

  override suspend fun insertInDb(): Unit =
    withContext(Dispatchers.Default) {
      UnTagConversationQueueItemRepository.instance.insert(this@UnTagConversationQueueItem)
    }

  override suspend fun process(
    gapiInstance: Gapi?,
    teltadorInstance: Teltador?,
  ): Unit = withContext(Dispatchers.Default) {
    // With no Teltador client nothing is sent, yet process still returns normally, so the caller
    // sees no failure.
    if (teltadorInstance != null) {
      UnTagConversationQueueItemRepository.instance.unTagConversation(
        this@UnTagConversationQueueItem,
        teltadorInstance,
      )
    }
  }

  override suspend fun deleteInDb(): Unit =
    withContext(Dispatchers.Default) {
      UnTagConversationQueueItemRepository.instance.delete(this@UnTagConversationQueueItem)
    }
}
