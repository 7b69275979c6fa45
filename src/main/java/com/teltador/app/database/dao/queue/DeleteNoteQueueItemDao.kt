/*
 * Room access to queued note deletions, read by uuid, inserted with replace-on-conflict and
 * deleted by primary key.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.helpers.queue.items.DeleteNoteQueueItem

@Dao
interface DeleteNoteQueueItemDao {
    /**
     * Returns null when no item has the uuid.
     */
    @Query("SELECT * FROM delete_note_queue_item WHERE uuid = :uuid")
    suspend fun get(uuid: String): DeleteNoteQueueItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: DeleteNoteQueueItem)

    /**
     * Removes only this table's row.
     */
    @Delete
    suspend fun delete(item: DeleteNoteQueueItem)
}
