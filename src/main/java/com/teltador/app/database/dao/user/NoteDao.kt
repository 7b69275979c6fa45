/*
 * Keeps the users' notes on threads in Room. Some reads are scoped to the current user through the
 * current_user table, and others only by thread id. Notes are deleted by entity, by user, by user
 * and thread, or by note id.
 */
package com.teltador.app.database.dao.user

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.user.Note

@Dao
interface NoteDao {

    /**
     * Scoped to the current user's email, and empty when no current_user row exists.
     */
    @Query("SELECT * FROM note WHERE user_id IN (SELECT email FROM current_user)")
    suspend fun getByUserId(): List<Note>

    @Query("SELECT * FROM note WHERE user_id IN (SELECT email FROM current_user)")
    fun getByUserIdObservable(): LiveData<List<Note>>

    /**
     * Not filtered by user, so it returns the notes of every user on this thread.
     */
    @Query("SELECT * FROM note WHERE thread_id=:threadId")
    fun getAllByThreadIdObservable(threadId: String): LiveData<List<Note>>

    /**
     * A blocking read that must run off the main thread; an empty id list matches no rows.
     */
    @Query("SELECT * FROM note WHERE thread_id IN(:threadIds)")
    fun getAllByThreadIds(threadIds: List<String>): List<Note>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(note: Note)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(notes: List<Note>)

    @Delete
    suspend fun deleteAll(notes: List<Note>)

    /**
     * Clears every note of one user, whatever the thread.
     */
    @Query("DELETE FROM note WHERE user_id=:userId")
    suspend fun deleteAllOfUserId(userId: String)

    @Query("DELETE FROM note WHERE user_id=:userId AND thread_id=:threadId")
    suspend fun deleteAllOfThreadId(userId: String, threadId: String)

    /**
     * COUNT always returns one row, so a thread with no notes emits 0 rather than null.
     */
    @Query("SELECT COUNT(*) FROM note WHERE thread_id=:threadId")
    fun getCountByThreadIdObservable(threadId: String): LiveData<Int?>

    /**
     * Deletes by note_id alone, with no user check.
     */
    @Query("DELETE FROM note WHERE note_id=:noteId")
    suspend fun deleteNoteFromId(noteId: String)
}
