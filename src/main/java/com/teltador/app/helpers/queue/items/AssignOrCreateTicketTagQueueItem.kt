/*
 * Stores a request to assign or create a tag on a thread as a Room row linked to a parent
 * QueueItem, and carries it out later. Before the item is queued, validation rejects a thread and
 * tag pair that is already stored. insertInDb and deleteInDb save and remove the row, and process
 * passes the item and a Teltador instance to the repository.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.AssignOrCreateTicketTagQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The row's key is the inherited uuid, which refers to a QueueItem's uuid, so deleting that
 * QueueItem also deletes this row.
 */
@Entity(tableName = "assign_or_create_ticket_tag_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_assign_or_create_ticket_tag_queue_item_fx")])
class AssignOrCreateTicketTagQueueItem(@ColumnInfo(name = "thread_id") val threadId: String, @ColumnInfo(name = "tag_name") val tagName: String) : ActionQueueItem() {
    // Valid only if no item for the same thread and tag is stored yet
    override suspend fun validation(userId: String): Boolean = withContext(Dispatchers.Default) {
        val item = AssignOrCreateTicketTagQueueItemRepository.instance.getByThreadIdAndName(threadId, tagName)

        return@withContext item == null
    }

    override val queueType: QueueItem.QueueType
        get() = QueueItem.QueueType.ASSIGN_OR_CREATE_TICKET_TAG

    /**
     * This method and the other overrides run on Dispatchers.Default, so callers do not need to
     * switch context themselves.
     */
    override suspend fun insertInDb() = withContext(Dispatchers.Default) {
        AssignOrCreateTicketTagQueueItemRepository.instance.insert(this@AssignOrCreateTicketTagQueueItem)
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?) = withContext(Dispatchers.Default) {
        // Without a Teltador instance nothing is done and the call returns normally, so a caller
        // cannot tell the item was skipped.
        teltadorInstance ?: return@withContext
        // The Gapi instance is not used here; only the Teltador instance is passed on.
        AssignOrCreateTicketTagQueueItemRepository.instance.assignOrCreateTicketTag(this@AssignOrCreateTicketTagQueueItem, teltadorInstance)
    }

    override suspend fun deleteInDb() = withContext(Dispatchers.Default) {
        AssignOrCreateTicketTagQueueItemRepository.instance.delete(this@AssignOrCreateTicketTagQueueItem)
    }
}
