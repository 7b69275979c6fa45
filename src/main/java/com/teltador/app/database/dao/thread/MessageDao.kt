/*
 * Stores the messages of threads in Room. It reads them by thread id and deletes them by entity,
 * by thread, by thread and id, or by user. It can also rewrite a single message's snippet.
 */
package com.teltador.app.database.dao.thread

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.thread.message.Message

@Dao
interface MessageDao {

    @Query("SELECT * FROM message WHERE thread_id=:threadId")
    fun getByThreadId(threadId: String): List<Message>

    @Query("SELECT * FROM message WHERE thread_id=:threadId")
    fun getByThreadIdObservable(threadId: String): LiveData<List<Message>>

    /**
     * Returns the id of every stored message, with no user filter.
     */
    @Query("SELECT id FROM message")
    suspend fun getMessagesIdsOfUser(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<Message>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateAll(messages: List<Message>)

    @Delete
    suspend fun deleteAll(messages: List<Message>)

    @Query("DELETE FROM message WHERE thread_id=:threadId")
    suspend fun deleteFromThreadId(threadId: String)

    /**
     * Deletes a row only when both the id and the thread id match.
     */
    @Query("DELETE FROM message WHERE id=:messageId AND thread_id=:threadId")
    suspend fun deleteFromThreadIdAndMessageId(threadId: String, messageId: String)

    @Query("DELETE FROM message WHERE user_id=:userId")
    suspend fun deleteFromUserId(userId: String)

    /**
     * Changes only the snippet column; an unknown message id changes nothing.
     */
    @Query("UPDATE message SET snippet=:snippet WHERE id=:messageId")
    suspend fun setSnippetOf(messageId: String, snippet: String)
}
