/*
 * Holds a queued deletion of one note on a thread, stored as a Room row that shares its uuid with
 * a parent QueueItem row and is removed with it by cascade. validation first checks for a
 * still-pending CreateNoteQueueItem with the same note id. If there is one, it deletes that create
 * item and returns false. Otherwise insertInDb, process and deleteInDb pass the item to
 * DeleteNoteQueueItemRepository on Dispatchers.Default.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.queue.CreateNoteQueueItemRepository
import com.teltador.app.repository.queue.DeleteNoteQueueItemRepository
import com.teltador.app.repository.queue.QueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Entity(tableName = "delete_note_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_delete_note_queue_item_fx")])
/**
 * There is no primary constructor, so the secondary constructor must assign both vals before the
 * object is complete.
 */
class DeleteNoteQueueItem : ActionQueueItem {
    constructor(
        threadId: String,
        noteId: String
    ) : super() {
        this.threadId = threadId
        this.noteId = noteId
    }

    @ColumnInfo(name = "thread_id") val threadId: String
    @ColumnInfo(name = "note_id") val noteId: String

    @Ignore override val queueType: QueueItem.QueueType = QueueItem.QueueType.DELETE_NOTE

    // A still-queued creation of the same note is dropped instead of deleting it remotely.
    override suspend fun validation(userId: String): Boolean {
        // The match uses noteId alone, not threadId, and a null result means no creation is
        // pending, so the delete goes ahead.
        val queueItem = CreateNoteQueueItemRepository.instance.getFromNoteId(noteId)
        if (queueItem != null) {
            // The create row is removed, and then its parent QueueItem is removed by uuid. That
            // leaves neither table holding the cancelled creation.
            CreateNoteQueueItemRepository.instance.delete(queueItem)
            QueueItemRepository.instance.deleteFromUuid(queueItem.uuid)
            // userId is not used, and unlike the other overrides this runs on the caller's
            // dispatcher without withContext.
            return false
        }
        return true
    }

    override suspend fun insertInDb() {
        withContext(Dispatchers.Default) {
            DeleteNoteQueueItemRepository.instance.insert(this@DeleteNoteQueueItem)
        }
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?) {
        withContext(Dispatchers.Default) {
            // A null Teltador instance skips the remote delete without raising an error.
            teltadorInstance?.run {
                // Inside run, this is the Teltador instance passed to the repository together with
                // the queued item.
                DeleteNoteQueueItemRepository.instance.deleteNote(this@DeleteNoteQueueItem, this)
            }
        }
    }

    override suspend fun deleteInDb() {
        withContext(Dispatchers.Default) {
            DeleteNoteQueueItemRepository.instance.delete(this@DeleteNoteQueueItem)
        }
    }

}
