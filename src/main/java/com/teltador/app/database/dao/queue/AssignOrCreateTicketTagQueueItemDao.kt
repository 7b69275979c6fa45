/*
 * Room access to queued assign-or-create-ticket-tag items: reads by uuid or by thread and tag
 * name, inserts that replace on conflict, and deletes by primary key.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.helpers.queue.items.AssignOrCreateTicketTagQueueItem

@Dao
interface AssignOrCreateTicketTagQueueItemDao {

    /**
     * Returns null when no item has the uuid.
     */
    @Query("SELECT * FROM assign_or_create_ticket_tag_queue_item WHERE uuid = :uuid")
    suspend fun get(uuid: String): AssignOrCreateTicketTagQueueItem?

    @Query("SELECT * FROM assign_or_create_ticket_tag_queue_item WHERE thread_id = :threadId AND tag_name = :tagName")
    suspend fun getByThreadIdAndName(threadId: String, tagName: String): AssignOrCreateTicketTagQueueItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: AssignOrCreateTicketTagQueueItem)

    /**
     * Removes only this table's row; the shared queue_item row is handled through QueueItemDao.
     */
    @Delete
    suspend fun delete(item: AssignOrCreateTicketTagQueueItem)
}
