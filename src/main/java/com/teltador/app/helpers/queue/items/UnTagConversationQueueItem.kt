/*
 * Queued action that removes a tag from a conversation thread, stored as a Room row keyed by the
 * same uuid as its parent QueueItem. Inserting, processing and deleting each move onto the Default
 * dispatcher and hand this item to the UnTagConversationQueueItemRepository singleton.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.UnTagConversationQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The uuid is both the primary key and the foreign key to QueueItem, so each queue item has at
 * most one such row, and deleting the parent deletes it too.
 */
@Entity(tableName = "un_tag_conversation_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_un_tag_conversation_queue_item_fx")])
class UnTagConversationQueueItem(
  @ColumnInfo(name = "thread_id") val threadId: String,
  @ColumnInfo(name = "tag_id") val tagId: String,
) : ActionQueueItem() {
  @Ignore override val queueType = QueueItem.QueueType.UN_TAG_CONVERSATION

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
      // The repository receives the whole item, so threadId and tagId reach the request from its
      // fields.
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
