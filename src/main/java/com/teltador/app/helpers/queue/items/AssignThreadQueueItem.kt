/*
 * Holds a queued request to assign a thread to a team member as a Room row that shares its uuid
 * with a parent QueueItem row. validation removes older queued assignments for the same thread,
 * insertInDb stores this row, process sends the assignment through AssignThreadQueueItemRepository
 * when a Teltador instance is given, and deleteInDb removes this row. Each repository call in
 * insertInDb, process and deleteInDb runs inside withContext(Dispatchers.Default).
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.AssignThreadQueueItemRepository
import com.teltador.app.repository.queue.QueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The uuid column is both the primary key and a foreign key to QueueItem, so each queue entry has
 * at most one assignment row, and deleting the parent QueueItem cascades to this row.
 */
@Entity(tableName = "assign_thread_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_assign_thread_queue_item_fx")])
class AssignThreadQueueItem(
    @ColumnInfo(name = "thread_id") val threadId: String,
    @ColumnInfo(name = "team_member_email") val teamMemberEmail: String,
) : ActionQueueItem() {
    override val queueType: QueueType
        get() = QueueType.ASSIGN_THREAD

    // Drops any earlier queued assignments for the same thread
    override suspend fun validation(userId: String): Boolean {
        val updateThreads = AssignThreadQueueItemRepository.instance.getFromThreadId(threadId)
        updateThreads.forEach {
            AssignThreadQueueItemRepository.instance.delete(it)
            // The parent QueueItem with the same uuid is deleted as well, so no queue entry is
            // left without its assignment details.
            QueueItemRepository.instance.deleteFromUuid(it.uuid)
        }
        // The result is always true, so a repeated assignment never rejects the new item; older
        // ones are replaced instead.
        return true
    }

    override suspend fun insertInDb() {
        withContext(Dispatchers.Default) {
            AssignThreadQueueItemRepository.instance.insert(this@AssignThreadQueueItem)
        }
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?) {
        withContext(Dispatchers.Default) {
            // With no Teltador instance nothing is sent and the call returns normally.
            teltadorInstance?.let {
                AssignThreadQueueItemRepository.instance.assign(this@AssignThreadQueueItem, it)
            }
        }
    }

    override suspend fun deleteInDb() {
        withContext(Dispatchers.Default) {
            AssignThreadQueueItemRepository.instance.delete(this@AssignThreadQueueItem)
        }
    }
}
