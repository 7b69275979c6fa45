/*
 * Room access to the queue_item table that the per-type queue tables share a uuid with. Items are
 * inserted, read back as pending in enqueue order, have their retry count and status rewritten in
 * place by uuid, and are removed by entity or by uuid.
 */
package com.teltador.app.database.dao.queue

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.helpers.queue.items.QueueItem

@Dao
interface QueueItemDao {
    /**
     * An item whose primary key is already stored is replaced, including its status and retry
     * count.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: QueueItem)

    /**
     * Items of other statuses stay stored but are left out; the oldest enqueue_date comes first.
     */
    @Query("SELECT * FROM queue_item WHERE status = 'PENDING' ORDER BY enqueue_date ASC")
    suspend fun getAll(): List<QueueItem>

    /**
     * Rows are matched by primary key; deleteFromUuid does the same when only the uuid is at hand.
     */
    @Delete
    suspend fun delete(item: QueueItem)

    @Query("DELETE FROM queue_item WHERE uuid = :uuid")
    suspend fun deleteFromUuid(uuid: String)

    /**
     * Counts rows of every status, so it can exceed the size of getAll's result.
     */
    @Query("SELECT COUNT(*) FROM queue_item")
    suspend fun count(): Int

    /**
     * Sets the value passed in rather than decrementing it, so callers compute the new count.
     */
    @Query("UPDATE queue_item SET retry_left = :retryLeft WHERE uuid = :uuid")
    suspend fun updateRetryLeft(uuid: String, retryLeft: Int)

    /**
     * Any text is accepted; getAll returns the row again only if the value is exactly 'PENDING'.
     */
    @Query("UPDATE queue_item SET status = :status WHERE uuid = :uuid")
    suspend fun updateStatus(uuid: String, status: String)
}
