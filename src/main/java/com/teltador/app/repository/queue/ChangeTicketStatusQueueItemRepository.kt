/*
 * Stores and reads queued ticket-status changes through a DAO from the app database, running every
 * database call on the IO dispatcher. It also hands a queued change to ThreadAssignmentRepository
 * on the Default dispatcher.
 */
package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.api.Teltador
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.ChangeTicketStatusQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.ChangeTicketStatusQueueItem
import com.teltador.app.repository.ThreadAssignmentRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The private constructor means the only way to get this class is the shared companion instance.
 */
class ChangeTicketStatusQueueItemRepository private constructor() {

    /**
     * The DAO is looked up on first use, so TeltadorDatabase.instance must be ready by then.
     */
    private val mChangeTicketStatusQueueItemDao: ChangeTicketStatusQueueItemDao by lazy {
        TeltadorDatabase.instance.changeTicketStatusQueueItemDao()
    }

    suspend fun insert(item: ChangeTicketStatusQueueItem) {
        withContext(Dispatchers.IO) {
            try {
                mChangeTicketStatusQueueItemDao.insert(item)
            } catch (t: Throwable) {
                // Every failure is logged and none reaches the caller. Constraint violations, such
                // as a duplicate key, and cancellation are logged as warnings; anything else is
                // logged as an error.
                when (t) {
                    is SQLiteConstraintException -> {
                        Logger.warn(TAG, "[:insert] SQLiteConstraintException: " + t.localizedMessage, t)
                    }
                    is CancellationException -> {
                        Logger.warn(TAG, "[:insert] CancellationException: " + t.localizedMessage, t)
                    }
                    else -> { Logger.error(TAG, "[:insert] Exception: " + t.localizedMessage, t) }
                }
            }
        }
    }

    suspend fun get(uuid: String): ChangeTicketStatusQueueItem? {
        return withContext(Dispatchers.IO) {
            mChangeTicketStatusQueueItemDao.get(uuid)
        }
    }

    suspend fun getByThreadId(threadId: String): List<ChangeTicketStatusQueueItem> {
        return withContext(Dispatchers.IO) {
            // A null result from the DAO becomes an empty list, so callers can iterate without a
            // null check.
            mChangeTicketStatusQueueItemDao.getByThreadId(threadId) ?: emptyList()
        }
    }

    suspend fun delete(item: ChangeTicketStatusQueueItem) {
        withContext(Dispatchers.IO) {
            mChangeTicketStatusQueueItemDao.delete(item)
        }
    }

    suspend fun changeTicketStatus(item: ChangeTicketStatusQueueItem, teltadorInstance: Teltador) {
        withContext(Dispatchers.Default) {
            // This applies the item's status to its thread but leaves the item queued; removing it
            // needs a separate call to delete.
            ThreadAssignmentRepository.getInstance().updateTicketStatus(item.threadId, item.status, false, teltadorInstance)
        }
    }

    companion object {
        private const val TAG = "[ChangeTicketStatusQueueItemRepository]"

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still share one
         * repository.
         */
        val instance: ChangeTicketStatusQueueItemRepository by lazy { ChangeTicketStatusQueueItemRepository() }
    }
}
