/*
 * Reads and writes the shared_email_user rows of one thread through Room, either once in a suspend
 * call or as LiveData that emits again when the table changes.
 */
package com.teltador.app.database.dao.sharing

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.sharing.SharedEmailUser

@Dao
interface SharedEmailUserDao {

    @Query("SELECT * FROM shared_email_user WHERE thread_id=:threadId")
    suspend fun getOfThreadId(threadId: String): List<SharedEmailUser>

    @Query("SELECT * FROM shared_email_user WHERE thread_id=:threadId")
    fun getOfThreadIdObservable(threadId: String): LiveData<List<SharedEmailUser>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<SharedEmailUser>)

    /**
     * Room matches the rows to delete by the entity's primary key.
     */
    @Delete
    suspend fun deleteAll(list: List<SharedEmailUser>)
}
