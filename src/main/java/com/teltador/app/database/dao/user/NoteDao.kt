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
     * Scoped to the current user's email, and empty when no currentUser row exists.
     */
    @Query("SELECT * FROM notes WHERE userId IN (SELECT email FROM currentUser)")
    suspend fun getByUserId(): List<Note>

    @Query("SELECT * FROM notes WHERE userId IN (SELECT email FROM currentUser)")
    fun getByUserIdObservable(): LiveData<List<Note>>

    /**
     * Not scoped by user, so notes from every stored account on this thread are returned.
     */
    @Query("SELECT * FROM notes WHERE threadId=:threadId")
    fun getAllByThreadIdObservable(threadId: String): LiveData<List<Note>>

    /**
     * This is a blocking query with one bound variable per id, so it must be called off the main
     * thread.
     */
    @Query("SELECT * FROM notes WHERE threadId IN(:threadIds)")
    fun getAllByThreadIds(threadIds: List<String>): List<Note>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(note: Note)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(notes: List<Note>)

    @Delete
    suspend fun deleteAll(notes: List<Note>)

    @Query("DELETE FROM notes WHERE userId=:userId")
    suspend fun deleteAllOfUserId(userId: String)

    /**
     * Both ids are required, so other users' notes on the same thread are kept.
     */
    @Query("DELETE FROM notes WHERE userId=:userId AND threadId=:threadId")
    suspend fun deleteAllOfThreadId(userId: String, threadId: String)

    /**
     * COUNT always returns a row, so a thread without notes emits 0 rather than null.
     */
    @Query("SELECT COUNT(*) FROM notes WHERE threadId=:threadId")
    fun getCountByThreadIdObservable(threadId: String): LiveData<Int?>

    @Query("DELETE FROM notes WHERE noteId=:noteId")
    suspend fun deleteNoteFromId(noteId: String)
}
