/*
 * Room access to queued label modifications, read by uuid, inserted with replace-on-conflict and
 * deleted by primary key.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.helpers.queue.items.ModifyLabelQueueItem

@Dao
interface ModifyLabelQueueItemDao {
    /**
     * Returns null when no item has the uuid.
     */
    @Query("SELECT * FROM modify_label_queue_item WHERE uuid = :uuid")
    suspend fun get(uuid: String): ModifyLabelQueueItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: ModifyLabelQueueItem)

    /**
     * Removes only this table's row.
     */
    @Delete
    suspend fun delete(item: ModifyLabelQueueItem)
}
