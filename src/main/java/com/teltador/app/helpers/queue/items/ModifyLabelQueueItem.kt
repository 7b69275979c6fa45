/*
 * Stores a queued request to add and remove label ids on a list of thread ids, and later sends it
 * through a Gapi instance. The row shares its uuid with a parent QueueItem row, and deleting that
 * parent also deletes this row. Storing, sending and deleting each go through
 * ModifyLabelQueueItemRepository on Dispatchers.Default.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.ModifyLabelQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The same uuid column is both the primary key and the foreign key, so each parent QueueItem row
 * has at most one of these rows.
 */
@Entity(tableName = "modify_label_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_modify_label_queue_item_fx")])
class ModifyLabelQueueItem(
    @ColumnInfo(name = "thread_ids") val threadIds: List<String>,
    @ColumnInfo(name = "add_label_ids") val addLabelIds: List<String>,
    @ColumnInfo(name = "remove_label_ids") val removeLabelIds: List<String>
) : ActionQueueItem() {
    @Ignore override val queueType = QueueType.MODIFY_LABEL

    override suspend fun insertInDb(): Unit = withContext(Dispatchers.Default) {
        ModifyLabelQueueItemRepository.instance.insert(this@ModifyLabelQueueItem)
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?): Unit =
        withContext(Dispatchers.Default) {
            // With a null Gapi nothing is sent and no error is raised.
            gapiInstance?.let {
                ModifyLabelQueueItemRepository.instance.modifyLabel(this@ModifyLabelQueueItem, gapiInstance)
            }
        }

    override suspend fun deleteInDb(): Unit = withContext(Dispatchers.Default) {
        ModifyLabelQueueItemRepository.instance.delete(this@ModifyLabelQueueItem)
    }
}
