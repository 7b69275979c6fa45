/*
 * Stores pending create-snooze queue items in the database and turns them into thread snoozes
 * through ThreadRepository. Every DAO call runs on Dispatchers.IO, and the DAO is fetched lazily
 * from TeltadorDatabase. removeThreadIdFromItem ties the calls together: it finds the item holding
 * a thread id, drops that id, then either saves the shorter item or deletes it along with its
 * QueueItemRepository entry. One shared instance is exposed through the companion object.
 */
package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.api.Teltador
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.CreateSnoozeQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.CreateSnoozeQueueItem
import com.teltador.app.repository.thread.ThreadRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreateSnoozeQueueItemRepository private constructor() {

    /**
     * Lazy, so the database is not touched until the first call.
     */
    private val mCreateSnoozeQueueItemDao: CreateSnoozeQueueItemDao by lazy {
        TeltadorDatabase.instance.createSnoozeQueueItemDao()
    }

    suspend fun insert(createSnoozeQueueItem: CreateSnoozeQueueItem) {
        withContext(Dispatchers.IO) {
            try {
                mCreateSnoozeQueueItemDao.insert(createSnoozeQueueItem)
            } catch (e: Throwable) {
                // Constraint and cancellation failures are logged as warnings and all others as
                // errors; none is rethrown, so the caller cannot tell that the insert failed.
                when (e) {
                    is SQLiteConstraintException ->
                        Logger.warn(
                            TAG,
                            "[:insert] SQLiteConstraintException: ${e.localizedMessage}",
                            e
                        )
                    is CancellationException ->
                        Logger.warn(
                            TAG,
                            "[:insert] CancellationException: ${e.localizedMessage}",
                            e
                        )
                    else -> Logger.error(TAG, "[:insert] Exception: ${e.localizedMessage}", e)

                }
            }
        }
    }

    private suspend fun update(item: CreateSnoozeQueueItem) {
        withContext(Dispatchers.IO) {
            try {
                mCreateSnoozeQueueItemDao.update(item)
            } catch (e: Throwable) {
                when (e) {
                    is SQLiteConstraintException ->
                        Logger.warn(
                            TAG,
                            "[:update] SQLiteConstraintException: ${e.localizedMessage}",
                            e
                        )
                    else -> Logger.error(TAG, "[:update] Exception: ${e.localizedMessage}", e)

                }
            }
        }
    }

    suspend fun get(uuid: String): CreateSnoozeQueueItem? {
        return withContext(Dispatchers.IO) { mCreateSnoozeQueueItemDao.get(uuid) }
    }

    private suspend fun getFromThreadId(threadId: String): CreateSnoozeQueueItem? {
        return withContext(Dispatchers.IO) {
            // Wraps the id in SQL LIKE wildcards, so "abc" becomes "%abc%".
            val flatThreadId = "%$threadId%"

            mCreateSnoozeQueueItemDao.getFromThreadId(flatThreadId)
        }
    }

    suspend fun removeThreadIdFromItem(threadId: String): Boolean {
        return withContext(Dispatchers.Default) {
            getFromThreadId(threadId)?.let { item ->

                item.threadIds = item.threadIds.filter { id -> id != threadId }

                // For example, removing "a" from ["a","b"] leaves ["b"], which is saved. Removing
                // it from ["a"] leaves nothing, so both the item and its queue entry with the same
                // uuid are removed.
                if (item.threadIds.isNotEmpty()) {
                    update(item)
                } else {
                    delete(item)
                    QueueItemRepository.instance.deleteFromUuid(item.uuid)
                }

                // True means a matching item was found and changed. False means no item matched.
                return@withContext true
            }

            return@withContext false
        }
    }

    /**
     * Unlike insert and update, exceptions here reach the caller.
     */
    suspend fun delete(item: CreateSnoozeQueueItem) {
        withContext(Dispatchers.IO) { mCreateSnoozeQueueItemDao.delete(item) }
    }

    suspend fun snooze(item: CreateSnoozeQueueItem, teltadorInstance: Teltador) {
        withContext(Dispatchers.Default) {
            // join suspends until the job returned by createSnooze completes.
            ThreadRepository.instance.createSnooze(
                item.threadIds, item.timestamp, item.ifNoReply, false, teltadorInstance
            ).join()
        }
    }

    companion object {
        private const val TAG = "[CreateSnoozeQueueItemRepository]"

        /**
         * The constructor is private, so this lazily built object is the only instance.
         */
        val instance: CreateSnoozeQueueItemRepository by lazy { CreateSnoozeQueueItemRepository() }
    }
}
