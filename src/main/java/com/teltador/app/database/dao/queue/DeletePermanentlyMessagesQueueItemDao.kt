/*
 * Room access to queued permanent message deletions, read by uuid, inserted with
 * replace-on-conflict and deleted by primary key.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.helpers.queue.items.DeletePermanentlyMessagesQueueItem

@Dao
interface DeletePermanentlyMessagesQueueItemDao {
    /**
     * Returns null when no item has the uuid.
     */
    @Query("SELECT * FROM delete_permanently_messages_queue_item WHERE uuid = :uuid")
    suspend fun get(uuid: String): DeletePermanentlyMessagesQueueItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: DeletePermanentlyMessagesQueueItem)

    /**
     * Rows are matched by primary key; the shared queue_item row is not touched here.
     */
    @Delete
    suspend fun delete(item: DeletePermanentlyMessagesQueueItem)
}
