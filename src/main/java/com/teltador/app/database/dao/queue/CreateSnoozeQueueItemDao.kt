/*
 * Room access to queued snooze creations: reads by uuid or by a pattern over the stored thread_ids
 * text, inserts and updates that replace on conflict, and deletes by primary key.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.teltador.app.helpers.queue.items.CreateSnoozeQueueItem

@Dao
interface CreateSnoozeQueueItemDao {
    /**
     * Returns null when no item has the uuid.
     */
    @Query("SELECT * FROM create_snooze_queue_item WHERE uuid = :uuid")
    suspend fun get(uuid: String): CreateSnoozeQueueItem?

    @Query("SELECT * FROM create_snooze_queue_item WHERE thread_ids LIKE :threadIdLikeQuery LIMIT 1")
    suspend fun getFromThreadId(threadIdLikeQuery: String): CreateSnoozeQueueItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: CreateSnoozeQueueItem)

    /**
     * Rows are matched by primary key.
     */
    @Delete
    suspend fun delete(item: CreateSnoozeQueueItem)

    /**
     * Rewrites the stored item matched by primary key, for example after its thread_ids change; an
     * item that is not stored is not added.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(item: CreateSnoozeQueueItem)
}
