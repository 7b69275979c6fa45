package com.teltador.app.database.dao.thread

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.thread.message.open.Open

@Dao
interface OpensDao {
    @Query("SELECT * FROM opens WHERE threadId=:threadId ORDER BY created DESC")
    fun getAllObservable(threadId: String): LiveData<List<Open>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<Open>)

    /**
     * SUM over no rows yields NULL, so a thread without opens emits null, not 0.
     */
    @Query("SELECT SUM(opensCount) FROM opens WHERE threadId=:threadId")
    fun getCountByThreadIdObservable(threadId: String): LiveData<Int?>
}
