/*
 * Stores and looks up queued snooze-deletion items through a DAO, and passes an item's thread IDs
 * to ThreadRepository to remove their snoozes. All DAO calls switch to Dispatchers.IO, while
 * deleteSnooze runs on Dispatchers.Default. One shared instance comes from the companion, and the
 * DAO is resolved on first use.
 */
package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.api.Teltador
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.DeleteSnoozeQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.DeleteSnoozeQueueItem
import com.teltador.app.repository.thread.ThreadRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The private constructor means callers can reach the repository only through the companion's
 * instance.
 */
class DeleteSnoozeQueueItemRepository private constructor() {
    /**
     * Resolved on the first DAO call, so creating the repository does not touch
     * TeltadorDatabase.instance.
     */
    private val mDeleteSnoozeQueueItemDao: DeleteSnoozeQueueItemDao by lazy {
        TeltadorDatabase.instance.deleteSnoozeQueueItemDao()
    }

    suspend fun insert(item: DeleteSnoozeQueueItem) {
        withContext(Dispatchers.IO) {
            try {
                mDeleteSnoozeQueueItemDao.insert(item)
            } catch (e: Throwable) {
                // Insert failures are only logged, never rethrown
                when (e) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${e.localizedMessage}", e)
                    is CancellationException -> Logger.warn(TAG, "[:insert] CancellationException: ${e.localizedMessage}", e)
                    else -> Logger.error(TAG, "[:insert] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    /**
     * Unlike insert, DAO exceptions are not caught here and propagate to the caller.
     */
    suspend fun get(uuid: String): DeleteSnoozeQueueItem? {
        return withContext(Dispatchers.IO) {
            mDeleteSnoozeQueueItemDao.get(uuid)
        }
    }

    /**
     * Exceptions propagate as in get.
     */
    suspend fun delete(item: DeleteSnoozeQueueItem) {
        withContext(Dispatchers.IO) {
            mDeleteSnoozeQueueItemDao.delete(item)
        }
    }

    /**
     * Only the item's threadIds are forwarded, and the queue row itself is left in place.
     */
    suspend fun deleteSnooze(item: DeleteSnoozeQueueItem, teltadorInstance: Teltador) {
        withContext(Dispatchers.Default) {
            ThreadRepository.instance.deleteSnooze(item.threadIds, false, teltadorInstance)
        }
    }

    companion object {
        private const val TAG = "[DeleteSnoozeQueueItemRepository]"

        /**
         * Kotlin's default lazy mode is synchronized, so concurrent first accesses still create
         * only one repository.
         */
        val instance: DeleteSnoozeQueueItemRepository by lazy { DeleteSnoozeQueueItemRepository() }
    }
}
