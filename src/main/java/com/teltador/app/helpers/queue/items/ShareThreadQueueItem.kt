/*
 * Queues sharing one thread, identified by threadId with its subject, with the address in
 * sharedEmail. The row shares its uuid with a parent QueueItem row and is dropped by cascade when
 * that parent is deleted. insertInDb stores it, process hands it to the repository's share call,
 * and deleteInDb removes the child row.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.ShareThreadQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Entity(tableName = "share_thread_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_share_thread_queue_item_fx")])
class ShareThreadQueueItem(
    @ColumnInfo(name = "thread_id") val threadId: String,
    val subject: String,
    @ColumnInfo(name = "shared_email") val sharedEmail: String
): ActionQueueItem() {

    @Ignore override val queueType = QueueItem.QueueType.SHARE_THREAD

    override suspend fun insertInDb() {
        withContext(Dispatchers.Default) {
            // The qualified this@ShareThreadQueueItem is needed because inside the withContext
            // block plain this is the CoroutineScope.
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
            // Only this child row is deleted; the parent QueueItem row with the same uuid stays.
            ShareThreadQueueItemRepository.instance.delete(this@ShareThreadQueueItem)
        }
    }
}
