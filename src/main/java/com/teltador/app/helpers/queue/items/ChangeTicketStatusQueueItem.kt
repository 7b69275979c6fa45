/*
 * Holds a queued change of a thread's ticket status as a Room row that shares its uuid with a
 * parent QueueItem row, with the status kept as a ThreadAssignment.TicketStatus. validation
 * deletes earlier queued status changes for the same thread, and insertInDb then stores this row.
 * process sends the change through ChangeTicketStatusQueueItemRepository when a Teltador instance
 * is given, and deleteInDb removes the row. Each repository call in insertInDb, process and
 * deleteInDb runs inside withContext(Dispatchers.Default).
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.repository.queue.ChangeTicketStatusQueueItemRepository
import com.teltador.app.repository.queue.QueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keying on the parent's uuid with a cascading foreign key means deleting the QueueItem also
 * deletes this status row.
 */
@Entity(tableName = "change_ticket_status_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_change_ticket_status_queue_item_fx")])
class ChangeTicketStatusQueueItem(
    @ColumnInfo(name = "thread_id") val threadId: String,
    @ColumnInfo(name = "ticket_status") val status: ThreadAssignment.TicketStatus,
) : ActionQueueItem() {
    override val queueType: QueueType
        get() = QueueType.CHANGE_TICKET_STATUS

    // Drops any earlier queued status changes for the same thread
    override suspend fun validation(userId: String): Boolean {
        val updateThreads = ChangeTicketStatusQueueItemRepository.instance.getByThreadId(threadId)
        updateThreads.forEach {
            ChangeTicketStatusQueueItemRepository.instance.delete(it)
            // Deleting the parent QueueItem by uuid too keeps the queue from holding an entry
            // whose status details are gone.
            QueueItemRepository.instance.deleteFromUuid(it.uuid)
        }
        // Always true: an earlier status change for the thread never blocks this one, it is
        // discarded instead.
        return true
    }

    override suspend fun insertInDb() {
        withContext(Dispatchers.Default) {
            ChangeTicketStatusQueueItemRepository.instance.insert(this@ChangeTicketStatusQueueItem)
        }
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?) {
        withContext(Dispatchers.Default) {
            // A null Teltador instance skips the call without error, so no status change is sent.
            teltadorInstance?.let {
                ChangeTicketStatusQueueItemRepository.instance.changeTicketStatus(this@ChangeTicketStatusQueueItem, it)
            }
        }
    }

    override suspend fun deleteInDb() {
        withContext(Dispatchers.Default) {
            ChangeTicketStatusQueueItemRepository.instance.delete(this@ChangeTicketStatusQueueItem)
        }
    }
}
