/*
 * Stores the activity history of tickets, keyed by thread id. It serves the full list or the
 * newest entry as LiveData, and offers replacing inserts and deletes by entity.
 */
package com.teltador.app.database.dao.sharing

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.sharing.TicketActivity

@Dao
interface TicketActivityDao {
    @Query("SELECT * FROM ticket_activity WHERE thread_id=:threadId")
    fun getAllObservable(threadId: String): LiveData<List<TicketActivity>>

    /**
     * A blocking read that is not a suspend function, so Room requires it to run off the main
     * thread.
     */
    @Query("SELECT * FROM ticket_activity WHERE thread_id=:threadId")
    fun getAll(threadId: String): List<TicketActivity>

    /**
     * Sorts by created, newest first, and keeps one row, so it emits null while the thread has no
     * activity.
     */
    @Query("SELECT * FROM ticket_activity WHERE thread_id=:threadId ORDER BY created DESC LIMIT 1")
    fun getLastObservable(threadId: String): LiveData<TicketActivity?>

    /**
     * Activities without a status (ASSIGNED) are skipped, so a later activity with no status
     * cannot hide the latest status change.
     */
    @Query("SELECT * FROM ticket_activity WHERE thread_id=:threadId AND type IN ('OPENED', 'PENDING', 'CLOSED') ORDER BY created DESC LIMIT 1")
    fun getLastStatusTicketActivityObservable(threadId: String): LiveData<TicketActivity?>

    /**
     * REPLACE overwrites a stored activity with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(ticketActivity: TicketActivity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<TicketActivity>)

    @Delete
    suspend fun deleteAll(activities: List<TicketActivity>)
}
