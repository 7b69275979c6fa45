package com.teltador.app.database.dao.thread

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.thread.message.open.Open

@Dao
interface OpensDao {
    @Query("SELECT * FROM opens WHERE thread_id=:threadId ORDER BY timestamp DESC")
    fun getAllObservable(threadId: String): LiveData<List<Open>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(opens: List<Open>)

    /**
     * One row per open; COUNT always returns a row, so a thread without opens emits 0.
     */
    @Query("SELECT COUNT(*) FROM opens WHERE thread_id=:threadId")
    fun getCountByThreadIdObservable(threadId: String): LiveData<Int>
}
