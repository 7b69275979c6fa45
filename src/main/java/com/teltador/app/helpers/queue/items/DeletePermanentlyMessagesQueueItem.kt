/*
 * A queued action that permanently deletes a list of messages through the Gapi client, stored as
 * its own Room row that shares its uuid with a parent QueueItem. Each override runs on
 * Dispatchers.Default and passes this object to the shared
 * DeletePermanentlyMessagesQueueItemRepository: insertInDb saves the row, process issues the
 * deletion and deleteInDb removes the row.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.DeletePermanentlyMessagesQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The uuid is both the primary key and a foreign key to QueueItem, so deleting the parent row
 * cascades and removes this row too.
 */
@Entity(tableName = "delete_permanently_messages_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_delete_permanently_messages_queue_item_fx")])
class DeletePermanentlyMessagesQueueItem(
    @ColumnInfo(name = "message_ids") var messageIds: List<String>,
) : ActionQueueItem() {

    /**
     * The type is fixed for every instance and is not stored as a column of this entity.
     */
    override val queueType: QueueType
        get() = QueueType.DELETE_PERMANENTLY_MESSAGE

    /**
     * Runs off the calling dispatcher and suspends until the repository insert has returned.
     */
    override suspend fun insertInDb() {
        withContext(Dispatchers.Default) {
            DeletePermanentlyMessagesQueueItemRepository.instance.insert(this@DeletePermanentlyMessagesQueueItem)
        }
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?) {
        withContext(Dispatchers.Default) {
            // Only the Gapi client is used. With a null gapiInstance no deletion call is made, and
            // teltadorInstance is ignored.
            gapiInstance?.let {
                DeletePermanentlyMessagesQueueItemRepository.instance.deletePermanently(this@DeletePermanentlyMessagesQueueItem, gapiInstance)
            }
        }
    }

    /**
     * Removes only this child row through the repository.
     */
    override suspend fun deleteInDb() {
        withContext(Dispatchers.Default) {
            DeletePermanentlyMessagesQueueItemRepository.instance.delete(this@DeletePermanentlyMessagesQueueItem)
        }
    }
}
