/*
 * Room access to queued note creations: reads by uuid or by note_id, replace-on-conflict inserts,
 * and deletes by primary key.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.helpers.queue.items.CreateNoteQueueItem

@Dao
interface CreateNoteQueueItemDao {
    /**
     * Returns null when no item has the uuid.
     */
    @Query("SELECT * FROM create_note_queue_item WHERE uuid = :uuid")
    suspend fun get(uuid: String): CreateNoteQueueItem?

    @Query("SELECT * FROM create_note_queue_item WHERE note_id = :noteId")
    suspend fun getFromNoteId(noteId: String): CreateNoteQueueItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: CreateNoteQueueItem)

    /**
     * Rows are matched by primary key.
     */
    @Delete
    suspend fun delete(item: CreateNoteQueueItem)
}
