/*
 * Room access to queued ticket-status changes: a read by uuid, every pending change for one
 * thread, inserts that replace on conflict, and deletes by primary key.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.helpers.queue.items.ChangeTicketStatusQueueItem

@Dao
interface ChangeTicketStatusQueueItemDao {

    /**
     * Returns null when no item has the uuid.
     */
    @Query("SELECT * FROM change_ticket_status_queue_item WHERE uuid = :uuid")
    suspend fun get(uuid: String): ChangeTicketStatusQueueItem?

    @Query("SELECT * FROM change_ticket_status_queue_item WHERE thread_id = :threadId")
    suspend fun getByThreadId(threadId: String): List<ChangeTicketStatusQueueItem>

    /**
     * A stored row with the same primary key is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: ChangeTicketStatusQueueItem)

    /**
     * Rows are matched by primary key.
     */
    @Delete
    suspend fun delete(item: ChangeTicketStatusQueueItem)
}
