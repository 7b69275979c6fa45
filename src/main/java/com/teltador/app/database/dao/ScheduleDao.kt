/*
 * Room access to stored schedules. Together, the count and the limit/offset query let a caller
 * read the table page by page.
 */
package com.teltador.app.database.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.teltador.app.apis.model.user.Schedule

@Dao
interface ScheduleDao {

    @Insert(onConflict = REPLACE)
    suspend fun insertAll(schedules: List<Schedule>)

    @Query("SELECT COUNT(*) FROM schedule")
    suspend fun getScheduleCount(): Int

    /**
     * offset is the number of rows skipped, so limit 20 with offset 40 returns at most 20 rows
     * after the first 40.
     */
    @Query("SELECT * FROM schedule LIMIT :limit OFFSET :offset")
    suspend fun getAllLimited(limit: Int, offset: Int): List<Schedule>

    /**
     * Room's LiveData runs the query again and emits a new list each time the schedule table
     * changes.
     */
    @Query("SELECT * FROM schedule")
    fun getAll(): LiveData<List<Schedule>>

}
