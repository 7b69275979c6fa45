/*
 * A queued action that removes snoozes from a list of threads through the Teltador client, stored
 * as a Room row that shares its uuid with a parent QueueItem and is cascade-deleted with it.
 * Before the action is kept, validation cancels it against any queued create-snooze item that
 * still holds the same threads. Only the thread ids the repository did not remove from such an
 * item are kept. The insertInDb, process and deleteInDb overrides each pass this object to
 * DeleteSnoozeQueueItemRepository on Dispatchers.Default.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.CreateSnoozeQueueItemRepository
import com.teltador.app.repository.queue.DeleteSnoozeQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Entity(tableName = "delete_snooze_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_delete_snooze_queue_item_fx")])
class DeleteSnoozeQueueItem(
    @ColumnInfo(name = "thread_ids") var threadIds: List<String>,
) : ActionQueueItem() {

    override val queueType: QueueType
        get() = QueueType.DELETE_SNOOZE

    // Drops thread ids that were removed from a queued create-snooze item; valid while ids remain.
    override suspend fun validation(userId: String): Boolean {
        // Loops over a copy because threadIds is reassigned inside the loop. Example: with [a, b,
        // c], if the repository reports that it removed b from a pending create item, the list
        // becomes [a, c]. If it removes all three, the method returns false.
        threadIds.toList().forEach { threadId ->
            if (CreateSnoozeQueueItemRepository.instance.removeThreadIdFromItem(threadId)) {
                // Builds a new list rather than mutating, since threadIds is a read-only List.
                threadIds = threadIds.filter { it != threadId }
            }
        }
        return threadIds.isNotEmpty()
    }

    /**
     * Saves the possibly trimmed threadIds list as it stands after validation.
     */
    override suspend fun insertInDb() {
        withContext(Dispatchers.Default) {
            DeleteSnoozeQueueItemRepository.instance.insert(this@DeleteSnoozeQueueItem)
        }
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?) {
        withContext(Dispatchers.Default) {
            // Only the Teltador client is used. A null teltadorInstance skips the call entirely.
            teltadorInstance?.let {
                DeleteSnoozeQueueItemRepository.instance.deleteSnooze(this@DeleteSnoozeQueueItem, teltadorInstance)
            }
        }
    }

    /**
     * Removes only this child row through the repository.
     */
    override suspend fun deleteInDb() {
        withContext(Dispatchers.Default) {
            DeleteSnoozeQueueItemRepository.instance.delete(this@DeleteSnoozeQueueItem)
        }
    }
}
