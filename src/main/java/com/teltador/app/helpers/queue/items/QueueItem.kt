/*
 * Stores one queued offline action per row, with its typed payload held in a separate per-type
 * repository and joined by the shared uuid. A caller builds a QueueItem, attaches an
 * ActionQueueItem with the same uuid, then calls insertInDb, which validates the payload and
 * writes both rows. Status and retry changes update the in-memory field and then persist it by
 * uuid. getActionQueueItem reloads the payload by type, and needGapiInstance and
 * needTeltadorInstance tell the caller which API instance a type requires.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.repository.queue.AssignOrCreateTicketTagQueueItemRepository
import com.teltador.app.repository.queue.AssignThreadQueueItemRepository
import com.teltador.app.repository.queue.ChangeTicketStatusQueueItemRepository
import com.teltador.app.repository.queue.CreateLabelQueueItemRepository
import com.teltador.app.repository.queue.CreateNoteQueueItemRepository
import com.teltador.app.repository.queue.CreateSnoozeQueueItemRepository
import com.teltador.app.repository.queue.DeleteNoteQueueItemRepository
import com.teltador.app.repository.queue.DeletePermanentlyMessagesQueueItemRepository
import com.teltador.app.repository.queue.DeleteSnoozeQueueItemRepository
import com.teltador.app.repository.queue.ModifyLabelQueueItemRepository
import com.teltador.app.repository.queue.QueueItemRepository
import com.teltador.app.repository.queue.SettingBooleanQueueItemRepository
import com.teltador.app.repository.queue.SettingIntQueueItemRepository
import com.teltador.app.repository.queue.ShareThreadQueueItemRepository
import com.teltador.app.repository.queue.UnTagConversationQueueItemRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rows are keyed by uuid plus user_id and are removed when the owning User row (matched on email)
 * is deleted; the unique uuid index also makes uuid alone identify one row, which the uuid-only
 * status and retry updates depend on.
 */
@Entity(tableName = "queue_item", primaryKeys = ["uuid", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_queue_item_fx"), Index(value = ["uuid"], name = "idx_queue_item_uuid", unique = true)])
/**
 * Defaults give a new item a random uuid, the current time as enqueueDate, PENDING status and 3
 * retries.
 */
class QueueItem(
    var uuid: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "user_id") val userId: String,
    val type: QueueType,
    @ColumnInfo(name = "enqueue_date") val enqueueDate: Long = System.currentTimeMillis(),
    var status: OfflineActionQueue.QueueStatus = OfflineActionQueue.QueueStatus.PENDING,
    @ColumnInfo(name = "retry_left") var retryLeft: Int = 3
    ) {

    /**
     * Not persisted by Room; it must be set, with the same uuid as this item, before insertInDb,
     * and is otherwise only filled in by the caller.
     */
    @Ignore var actionQueueItem : ActionQueueItem? = null

    /**
     * The type selects the repository that holds the payload in getActionQueueItem and the API
     * instance needed.
     */
    enum class QueueType {
        MODIFY_LABEL,
        CREATE_LABEL,
        CREATE_NOTE,
        DELETE_NOTE,
        CREATE_SNOOZE,
        DELETE_SNOOZE,
        SHARE_THREAD,
        ASSIGN_THREAD,
        SETTING_BOOLEAN,
        SETTING_INT,
        CHANGE_TICKET_STATUS,
        ASSIGN_OR_CREATE_TICKET_TAG,
        UN_TAG_CONVERSATION,
        DELETE_PERMANENTLY_MESSAGE
    }

    suspend fun insertInDb() = withContext(Dispatchers.Default) {
        // A missing payload gives null, which never equals uuid, so the method returns false
        // without writing anything; a payload whose uuid differs is rejected the same way.
        if (uuid == actionQueueItem?.uuid) {
            val action = actionQueueItem ?: return@withContext false
            // Validation is checked against this item's userId before either row is written, so a
            // rejected action leaves the database untouched.
            if(!action.validation(userId))
                return@withContext false
            // The queue row is inserted before the payload row.
            QueueItemRepository.instance.insert(this@QueueItem)
            this@QueueItem.actionQueueItem?.insertInDb()
            return@withContext true
        }
        false
    }

    suspend fun deleteInDb() = withContext(Dispatchers.Default) {
        // The check uses getActionQueueItem, which queries the type's repository when no payload
        // is attached; if nothing is found, no row is deleted.
        if(uuid == getActionQueueItem()?.uuid) {
            this@QueueItem.actionQueueItem?.deleteInDb()
            QueueItemRepository.instance.delete(this@QueueItem)
        }
    }

    /**
     * Sets the field first so the in-memory item matches what is written.
     */
    private suspend fun updateStatus(newStatus: OfflineActionQueue.QueueStatus): Unit = withContext(Dispatchers.Default) {
        status = newStatus
        QueueItemRepository.instance.updateStatus(uuid, status)
    }
    suspend fun setIsPending() = updateStatus(OfflineActionQueue.QueueStatus.PENDING)
    suspend fun setIsRunning() = withContext(Dispatchers.Default) {
        updateStatus(OfflineActionQueue.QueueStatus.RUNNING)
    }

    suspend fun setIsFailed() = withContext(Dispatchers.Default) {
        updateStatus(OfflineActionQueue.QueueStatus.FAILED)
    }
    suspend fun setIsFinished() = withContext(Dispatchers.Default) {
        updateStatus(OfflineActionQueue.QueueStatus.FINISHED)
    }
    suspend fun setIsRemoved() = withContext(Dispatchers.Default) {
        updateStatus(OfflineActionQueue.QueueStatus.REMOVED)
    }

    // Goes back to pending while retries remain, otherwise marks the item as failed
    suspend fun setIsPendingOrFailed() = withContext(Dispatchers.Default) {
        // For example, with the default 3 retries and three removeRetry calls, retryLeft is 0 and
        // the item becomes FAILED; 1 or more sends it back to PENDING.
        if (retryLeft > 0)
            setIsPending()
        else
            setIsFailed()
    }

    suspend fun removeRetry(): Unit = withContext(Dispatchers.Default) {
        // The decrement is not clamped at zero, and any value of 0 or below counts as no retries
        // left.
        retryLeft--
        QueueItemRepository.instance.updateRetryLeft(uuid, retryLeft)
    }


    // Returns the attached action, or loads it from the repository matching the item type
    suspend fun getActionQueueItem(): ActionQueueItem? = withContext(Dispatchers.Default) {
        // A loaded payload is returned but not stored in actionQueueItem, so later calls query the
        // repository again.
        actionQueueItem?.let {
            return@withContext it
        }?:
        return@withContext when(type) {
            QueueType.MODIFY_LABEL -> ModifyLabelQueueItemRepository.instance.get(uuid)
            QueueType.CREATE_LABEL -> CreateLabelQueueItemRepository.instance.get(uuid)
            QueueType.CREATE_NOTE -> CreateNoteQueueItemRepository.instance.get(uuid)
            QueueType.DELETE_NOTE -> DeleteNoteQueueItemRepository.instance.get(uuid)
            QueueType.CREATE_SNOOZE -> CreateSnoozeQueueItemRepository.instance.get(uuid)
            QueueType.DELETE_SNOOZE -> DeleteSnoozeQueueItemRepository.instance.get(uuid)
            QueueType.SHARE_THREAD -> ShareThreadQueueItemRepository.instance.get(uuid)
            QueueType.ASSIGN_THREAD -> AssignThreadQueueItemRepository.instance.get(uuid)
            QueueType.SETTING_BOOLEAN -> SettingBooleanQueueItemRepository.instance.get(uuid)
            QueueType.SETTING_INT -> SettingIntQueueItemRepository.instance.get(uuid)
            QueueType.CHANGE_TICKET_STATUS -> ChangeTicketStatusQueueItemRepository.instance.get(uuid)
            QueueType.ASSIGN_OR_CREATE_TICKET_TAG -> AssignOrCreateTicketTagQueueItemRepository.instance.get(uuid)
            QueueType.UN_TAG_CONVERSATION -> UnTagConversationQueueItemRepository.instance.get(uuid)
            QueueType.DELETE_PERMANENTLY_MESSAGE -> DeletePermanentlyMessagesQueueItemRepository.instance.get(uuid)
        }
    }

    /**
     * Exactly these three types need this instance; needTeltadorInstance returns the opposite for
     * every type, so both lists must change together.
     */
    fun needGapiInstance(): Boolean {
        return when(type) {
            QueueType.MODIFY_LABEL,
            QueueType.CREATE_LABEL,
            QueueType.DELETE_PERMANENTLY_MESSAGE -> true
            else -> false
        }
    }

    fun needTeltadorInstance(): Boolean {
        return when(type) {
            QueueType.MODIFY_LABEL,
            QueueType.CREATE_LABEL,
            QueueType.DELETE_PERMANENTLY_MESSAGE -> false
            else -> true
        }
    }

    // Two items are considered equal when their hash codes match
    override fun equals(other: Any?): Boolean {
        // Null or a non-QueueItem gives a null comp, and null never equals an Int, so the result
        // is false.
        val comp = other as? QueueItem
        return comp?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        // Status and enqueueDate are part of the sum, so a status change alters hashCode, and an
        // item already held in a hash-based set or map is no longer found by it; retryLeft is not
        // included.
        return uuid.hashCode() + userId.hashCode() + type.hashCode() + enqueueDate.hashCode() + status.hashCode()
    }
}
