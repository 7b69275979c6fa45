package com.teltador.app.database.dao.thread

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.message.Message

@Dao
interface ThreadDao {
    /**
     * A thread matches when it has trackers or notes. Without a query every such thread matches,
     * with one only the threads stored for that query.
     */
    @Query("SELECT * FROM thread WHERE (id IN (SELECT thread_id FROM tracker WHERE user_id = thread.user_id) OR id IN (SELECT thread_id FROM note WHERE user_id = thread.user_id)) AND user_id IN (SELECT email FROM current_user) AND (:query IS NULL OR query = :query) ORDER BY history_id DESC LIMIT :limit")
    fun getAllMailObservable(limit: Int, query: String?): LiveData<List<Thread>>

    /**
     * Returns only the current user's scheduled threads, most recent history first, with at most
     * limit rows.
     */
    @Query("SELECT * FROM thread WHERE id IN (SELECT thread_id FROM schedule WHERE user_id = thread.user_id) AND user_id IN (SELECT email FROM current_user) ORDER BY history_id DESC LIMIT :limit")
    fun getScheduledListObservable(limit: Int): LiveData<List<Thread>>

    @Query("SELECT * FROM thread WHERE user_id IN (SELECT email FROM current_user) AND id IN (SELECT thread_id FROM tracker WHERE user_id = thread.user_id) ORDER BY history_id DESC LIMIT :limit")
    fun getTrackedListObservable(limit: Int): LiveData<List<Thread>>

    /**
     * The query does not filter by userId, so a thread stored under any account matches.
     */
    @Query("SELECT * FROM thread WHERE id=:threadId")
    fun getByIdObservable(threadId: String): LiveData<Thread>

    /**
     * Returns null when the thread is stored only under another userId.
     */
    @Query("SELECT * FROM thread WHERE id=:threadId AND user_id=:userId")
    suspend fun getByIdAndUserId(threadId: String, userId: String): Thread?

    @Query("SELECT * FROM thread WHERE id=:threadId")
    suspend fun getById(threadId: String): Thread?

    @Query("SELECT id FROM thread")
    suspend fun getAllThreadId(): List<String>

    /**
     * Counts the stored rows of this thread at this history id or a later one.
     */
    @Query("SELECT COUNT(*) FROM thread WHERE id=:threadId AND history_id >= :historyId")
    suspend fun haveLastVersionOfThreadId(threadId: String, historyId: Int): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(threads: List<Thread>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateAll(threads: List<Thread>)

    @Delete
    suspend fun deleteThreads(threads: List<Thread>)

    @Query("DELETE FROM thread WHERE id=:threadId")
    suspend fun deleteFromId(threadId: String)

    /**
     * Room binds one variable per id, so very long lists can exceed SQLite's bound-variable limit.
     */
    @Query("SELECT * FROM thread WHERE id IN(:threadIds)")
    suspend fun getByIds(threadIds: List<String>): List<Thread>

    /**
     * The patterns are used as given, so the caller supplies any % wildcards. A thread matches
     * when either pattern hits the label_ids of one of its messages, and SQLite LIKE ignores ASCII
     * case. A query keeps only the threads stored for it.
     */
    @Query("SELECT * FROM thread WHERE id IN (SELECT thread_id FROM message WHERE user_id = thread.user_id AND (label_ids LIKE :firstLikeQuery OR label_ids LIKE :secondLikeQuery)) AND user_id IN (SELECT email FROM current_user) AND (:query IS NULL OR query = :query) ORDER BY history_id DESC LIMIT :limit")
    fun getWithLabelIdObservable(
            firstLikeQuery: String,
            secondLikeQuery: String,
            limit: Int,
            query: String?
    ): LiveData<List<Thread>>

    /**
     * Works like the two-pattern query above, but with a single LIKE pattern.
     */
    @Query("SELECT * FROM thread WHERE id IN (SELECT thread_id FROM message WHERE user_id = thread.user_id AND label_ids LIKE :likeQuery) AND user_id IN (SELECT email FROM current_user) AND (:query IS NULL OR query = :query) ORDER BY history_id DESC LIMIT :limit")
    fun getWithLabelIdObservable(
            likeQuery: String,
            limit: Int,
            query: String?
    ): LiveData<List<Thread>>

    /**
     * Stored threads are updated in place, so the rows that reference them (ticket activities)
     * stay; new threads are inserted. Each thread's messages are written in the same transaction.
     */
    @Transaction
    suspend fun insertOrUpdateAll(threads: List<Thread>) {
        updateRows(threads)
        insertNewRows(threads)
        insertMessages(threads.flatMap { it.messages })
    }

    @Update
    suspend fun updateRows(threads: List<Thread>)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNewRows(threads: List<Thread>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<Message>)
}
