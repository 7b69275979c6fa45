/*
 * Holds a queued request to snooze a list of threads until timestamp, with ifNoReply as an extra
 * flag, stored as a Room row that shares its uuid with a parent QueueItem row. insertInDb, process
 * and deleteInDb each hand their work to CreateSnoozeQueueItemRepository on Dispatchers.Default.
 * Only the Teltador instance is used, and gapiInstance is ignored.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.CreateSnoozeQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Because uuid is both the primary key and the foreign key, each parent QueueItem has at most one
 * snooze row, and deleting the parent removes this row by cascade.
 */
@Entity(tableName = "create_snooze_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_create_snooze_queue_item_fx")])
class CreateSnoozeQueueItem(
    @ColumnInfo(name = "thread_ids") var threadIds: List<String>,
    val timestamp: Long,
    @ColumnInfo(name = "if_no_reply") val ifNoReply: Boolean
) : ActionQueueItem() {
    @Ignore override val queueType: QueueItem.QueueType = QueueItem.QueueType.CREATE_SNOOZE

    override suspend fun insertInDb() {
        withContext(Dispatchers.Default) {
            CreateSnoozeQueueItemRepository.instance.insert(this@CreateSnoozeQueueItem)
        }
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?) {
        withContext(Dispatchers.Default) {
            // With no Teltador instance nothing is sent, and process still returns normally.
            teltadorInstance?.run {
                // Inside run, this is the Teltador instance, and this@CreateSnoozeQueueItem is the
                // queued item.
                CreateSnoozeQueueItemRepository.instance.snooze(this@CreateSnoozeQueueItem, this)
            }
        }
    }

    override suspend fun deleteInDb() {
        withContext(Dispatchers.Default) {
            CreateSnoozeQueueItemRepository.instance.delete(this@CreateSnoozeQueueItem)
        }
    }
}
