/*
 * Keeps the email trackers in Room. It serves them all, as LiveData or once, or in pages by
 * timestamp, and it counts them overall or per thread.
 */
package com.teltador.app.database.dao.user

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.user.Tracker

@Dao
interface TrackerDao {
    @Query("SELECT * FROM tracker")
    fun getAll(): LiveData<List<Tracker>>

    /**
     * The same rows as getAll, read once in a suspend call.
     */
    @Query("SELECT * FROM tracker")
    suspend fun getAllNotObservable(): List<Tracker>
    
    /**
     * Newest first; with limit 20 and offset 40 it returns the 41st to the 60th most recent
     * trackers.
     */
    @Query("SELECT * FROM tracker ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun getAllSortedByTimestampLimited(limit: Int, offset: Int): List<Tracker>

    /**
     * Returns 0 when the thread has no tracker.
     */
    @Query("SELECT COUNT(*) FROM tracker WHERE thread_id=:threadId")
    suspend fun countTrackByThreadId(threadId: String): Int

    /**
     * When a thread has several trackers, only the first row's opens_count is returned.
     */
    @Query("SELECT opens_count FROM tracker WHERE thread_id=:threadId")
    suspend fun getOpensCountForThreadId(threadId: String): Int

    /**
     * Counts every tracker row, with no filter by thread or user.
     */
    @Query("SELECT COUNT(*) FROM tracker")
    suspend fun getTrackerCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(trackers: List<Tracker>)
}
