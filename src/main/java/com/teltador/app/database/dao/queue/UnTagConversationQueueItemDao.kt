/*
 * Room access to queued untag-conversation items, read by uuid, inserted with replace-on-conflict
 * and deleted by primary key.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.helpers.queue.items.UnTagConversationQueueItem

@Dao
interface UnTagConversationQueueItemDao {

    /**
     * Returns null when no item has the uuid.
     */
    @Query("SELECT * FROM un_tag_conversation_queue_item WHERE uuid = :uuid")
    suspend fun get(uuid: String): UnTagConversationQueueItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: UnTagConversationQueueItem)

    /**
     * Rows are matched by primary key; the shared queue_item row is left alone.
     */
    @Delete
    suspend fun delete(item: UnTagConversationQueueItem)
}
