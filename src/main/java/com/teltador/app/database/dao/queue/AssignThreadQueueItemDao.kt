/*
 * Room access to queued assign-thread items: a read by uuid, a list of every item for one thread,
 * replace-on-conflict inserts and deletes by primary key.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.helpers.queue.items.AssignThreadQueueItem

@Dao
interface AssignThreadQueueItemDao {

    /**
     * Returns null when no item has the uuid.
     */
    @Query("SELECT * FROM assign_thread_queue_item WHERE uuid = :uuid")
    suspend fun get(uuid: String): AssignThreadQueueItem?

    @Query("SELECT * FROM assign_thread_queue_item WHERE thread_id = :threadId")
    suspend fun getFromThreadId(threadId: String): List<AssignThreadQueueItem>

    /**
     * An item with an existing primary key overwrites the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: AssignThreadQueueItem)

    /**
     * Rows are matched by primary key.
     */
    @Delete
    suspend fun delete(item: AssignThreadQueueItem)
}
