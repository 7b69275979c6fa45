/*
 * Room access to the black_list_tracker table. insert replaces a row with the same primary key,
 * and get returns one row, or null when the table is empty.
 */
package com.teltador.app.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.teltador.app.apis.model.BlackListTracker

@Dao
interface BlackListTrackerDao {

    @Insert(onConflict = REPLACE)
    suspend fun insert(blackListTracker: BlackListTracker)

    @Query("SELECT * FROM black_list_tracker LIMIT 1")
    suspend fun get(): BlackListTracker?

}
