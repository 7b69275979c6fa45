/*
 * Room access to queued label creations. Items share their uuid with a row in queue_item, which
 * holds the user_id, so the per-user lookup joins the two tables.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.helpers.queue.items.CreateLabelQueueItem

@Dao
interface CreateLabelQueueItemDao {
    /**
     * Returns null when no item has the uuid.
     */
    @Query("SELECT * FROM create_label_queue_item WHERE uuid = :uuid")
    suspend fun get(uuid: String): CreateLabelQueueItem?

    @Query("SELECT c.* FROM create_label_queue_item c JOIN queue_item q ON q.uuid = c.uuid WHERE q.user_id = :userId AND c.label_name = :labelName")
    suspend fun getFromUserIdAndLabelName(userId: String, labelName: String): CreateLabelQueueItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: CreateLabelQueueItem)

    /**
     * Removes only this table's row, not the joined queue_item row.
     */
    @Delete
    suspend fun delete(item: CreateLabelQueueItem)
}
