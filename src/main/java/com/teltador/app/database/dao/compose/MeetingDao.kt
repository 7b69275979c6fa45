/*
 * Room access to meeting rows: a title-sorted observed list for display, an unsorted one-shot
 * read, and bulk upserts and deletes.
 */
package com.teltador.app.database.dao.compose

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.compose.Meeting

@Dao
interface MeetingDao {
    /**
     * Sorted by title; the list re-emits whenever the meeting table changes.
     */
    @Query("SELECT * FROM meeting ORDER BY meeting_title ASC")
    fun getAllSortedLiveData(): LiveData<List<Meeting>>

    /**
     * Returns rows in no set order, unlike the LiveData query above.
     */
    @Query("SELECT * FROM meeting")
    suspend fun getAll(): List<Meeting>

    /**
     * Meetings whose primary key already exists overwrite the stored rows.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(meetings: List<Meeting>)

    /**
     * Rows are matched by primary key.
     */
    @Delete
    suspend fun deleteAll(meetings: List<Meeting>)
}
