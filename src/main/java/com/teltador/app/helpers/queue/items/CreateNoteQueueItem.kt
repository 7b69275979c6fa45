/*
 * Represents a queued request to create a note on a thread, carrying its subject, body, the users
 * it is shared with and the users it mentions. Each row sits in a Room table keyed by the uuid of
 * a parent QueueItem row and is removed with that row by cascade. insertInDb and deleteInDb store
 * and remove the row, and process sends the note through the repository with a Teltador instance.
 * The local note stored under noteId is temporary: process deletes it after the send.
 */
package com.teltador.app.helpers.queue.items

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.repository.NoteRepository
import com.teltador.app.repository.queue.CreateNoteQueueItemRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Entity(tableName = "create_note_queue_item", primaryKeys = ["uuid"],
    foreignKeys = [ForeignKey(entity = QueueItem::class, parentColumns = ["uuid"], childColumns = ["uuid"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["uuid"], name = "idx_create_note_queue_item_fx")])
class CreateNoteQueueItem(@ColumnInfo(name = "note_id") val noteId: String, @ColumnInfo(name = "thread_id") val threadId: String,
                          val body: String, val subject: String,
                          @ColumnInfo(name = "shared_with") val sharedWith: List<String>, val mentioned: List<String>): ActionQueueItem() {

    @Ignore override val queueType: QueueType = QueueType.CREATE_NOTE

    override suspend fun insertInDb() {
        withContext(Dispatchers.Default) {
            CreateNoteQueueItemRepository.instance.insert(this@CreateNoteQueueItem);
        }
    }

    override suspend fun process(gapiInstance: Gapi?, teltadorInstance: Teltador?) {
        withContext(Dispatchers.Default) {
            // With a null Teltador instance no note is sent and the temporary note is kept.
            teltadorInstance?.let {
                CreateNoteQueueItemRepository.instance.createNote(this@CreateNoteQueueItem, it);

                // we can now delete temporary note in DB
                NoteRepository.instance.deleteNoteFromId(noteId);
            }
        }
    }

    override suspend fun deleteInDb() {
        withContext(Dispatchers.Default) {
            CreateNoteQueueItemRepository.instance.delete(this@CreateNoteQueueItem);
        }
    }

}
