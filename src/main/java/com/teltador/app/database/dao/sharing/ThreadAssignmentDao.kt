/*
 * Keeps the thread_assignment rows in Room, one row looked up per thread id. It offers LiveData
 * reads, a one-time suspend read, a status update and three inserts that differ in how they treat
 * an existing row.
 */
package com.teltador.app.database.dao.sharing

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.sharing.ThreadAssignment

@Dao
interface ThreadAssignmentDao {

    /**
     * Same query as getOfThreadIdObservable; this one declares the null that is emitted when the
     * thread has no assignment.
     */
    @Query("SELECT * FROM thread_assignment WHERE thread_id=:threadId")
    fun getByThreadIdObservable(threadId: String): LiveData<ThreadAssignment?>

    @Query("SELECT * FROM thread_assignment WHERE thread_id=:threadId")
    fun getOfThreadIdObservable(threadId: String): LiveData<ThreadAssignment>

    @Query("SELECT * FROM thread_assignment WHERE thread_id=:threadId")
    suspend fun getOfThreadId(threadId: String): ThreadAssignment

    /**
     * Returns every assignment row, with no filter by user.
     */
    @Query("SELECT * FROM thread_assignment")
    fun getAllOfUserIdObservable(): LiveData<List<ThreadAssignment>>

    /**
     * Sets both flags together; when no row has this thread id, nothing changes.
     */
    @Query("UPDATE thread_assignment SET is_closed =:isClosed, is_pending =:isPending WHERE thread_id =:threadId")
    suspend fun updateStatusOf(threadId: String, isClosed: Boolean, isPending: Boolean)

    /**
     * On a key conflict REPLACE drops the stored row and writes this one in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(assignment: ThreadAssignment)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<ThreadAssignment>)

    // Existing rows are kept untouched
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfDontExist(assignment: ThreadAssignment)
}
