package com.teltador.app.database.dao.thread

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.teltador.app.apis.model.thread.Thread

@Dao
interface ThreadDao {
    /**
     * AND binds tighter than OR, so a thread matches when it has non-empty trackers or non-empty
     * notes. A NULL notes value makes "notes != ''" false.
     */
    @Query("SELECT * FROM mails WHERE (trackers IS NOT NULL AND trackers != '' OR notes != '') AND userId IN (SELECT email FROM currentUser) ORDER BY lastHistoryId DESC LIMIT :limit")
    fun getAllMailObservable(limit: Int, query: String): LiveData<List<Thread>>

    /**
     * Returns only the current user's scheduled threads, most recent history first, with at most
     * limit rows.
     */
    @Query("SELECT * FROM mails WHERE schedule IS NOT NULL AND userId IN (SELECT email FROM currentUser) ORDER BY lastHistoryId DESC LIMIT :limit")
    fun getScheduledListObservable(limit: Int): LiveData<List<Thread>>

    @Query("SELECT * FROM mails WHERE userId IN (SELECT email FROM currentUser) AND trackers IS NOT NULL ORDER BY lastHistoryId DESC LIMIT :limit")
    fun getTrackedListObservable(limit: Int): LiveData<List<Thread>>

    /**
     * The query does not filter by userId, so a thread stored under any account matches.
     */
    @Query("SELECT * FROM mails WHERE id=:threadId")
    fun getByIdObservable(threadId: String): LiveData<Thread?>

    /**
     * Returns null when the thread is stored only under another userId.
     */
    @Query("SELECT * FROM mails WHERE id=:threadId AND userId=:userId")
    suspend fun getByIdAndUserId(threadId: String, userId: String): Thread?

    @Query("SELECT * FROM mails WHERE id=:threadId")
    suspend fun getById(threadId: String): Thread?

    @Query("SELECT id FROM mails")
    suspend fun getAllThreadId(): List<String>

    @Query("SELECT lastHistoryId FROM mails WHERE id=:threadId")
    suspend fun haveLastVersionOfThreadId(threadId: String, historyId: Int): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(threads: List<Thread>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateAll(threads: List<Thread>)

    @Delete
    suspend fun deleteThreads(threads: List<Thread>)

    @Query("DELETE FROM mails WHERE id=:threadId")
    suspend fun deleteFromId(threadId: String)

    /**
     * Room binds one variable per id, so very long lists can exceed SQLite's bound-variable limit.
     */
    @Query("SELECT * FROM mails WHERE id IN(:threadIds)")
    suspend fun getByIds(threadIds: List<String>): List<Thread>

    /**
     * The patterns are used as given, so the caller supplies any % wildcards. A thread matches
     * when either pattern hits labelIds, and SQLite LIKE ignores ASCII case.
     */
    @Query("SELECT * FROM mails WHERE (labelIds LIKE :firstLikeQuery OR labelIds LIKE :secondLikeQuery) AND userId IN (SELECT email FROM currentUser) ORDER BY lastHistoryId DESC LIMIT :limit")
    fun getWithLabelIdObservable(
            firstLikeQuery: String,
            secondLikeQuery: String,
            limit: Int,
            query: String
    ): LiveData<List<Thread>>

    /**
     * Works like the two-pattern query above, but with a single LIKE pattern.
     */
    @Query("SELECT * FROM mails WHERE labelIds LIKE :likeQuery AND userId IN (SELECT email FROM currentUser) ORDER BY lastHistoryId DESC LIMIT :limit")
    fun getWithLabelIdObservable(
            likeQuery: String,
            limit: Int,
            query: String
    ): LiveData<List<Thread>>
}
