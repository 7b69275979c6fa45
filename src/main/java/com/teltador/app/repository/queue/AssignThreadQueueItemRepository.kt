package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.api.Teltador
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.AssignThreadQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.AssignThreadQueueItem
import com.teltador.app.repository.ThreadAssignmentRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AssignThreadQueueItemRepository private constructor() {
    /**
     * The database is opened on first DAO use, not when the repository is created.
     */
    private val assignThreadQueueItemDao: AssignThreadQueueItemDao by lazy {
        TeltadorDatabase.instance.assignThreadQueueItemDao()
    }

    /**
     * Insert an assign thread queue item in the DB
     *
     * @param assignThreadQueueItem
     */
    suspend fun insert(assignThreadQueueItem: AssignThreadQueueItem) {
        withContext(Dispatchers.IO) {
            try {
                assignThreadQueueItemDao.insert(assignThreadQueueItem)
            } catch (e: Throwable) {
                // Every failure is logged and not rethrown, so callers cannot tell whether the row
                // was stored. A constraint violation, such as a duplicate key, and a cancellation
                // only log a warning. Anything else logs an error.
                when (e) {
                    is SQLiteConstraintException -> Logger.warn(
                        TAG,
                        "[:insert] SQLiteConstraintException: ${e.localizedMessage}",
                        e
                    )

                    is CancellationException -> Logger.warn(
                        TAG,
                        "[:insert] CancellationException: ${e.localizedMessage}",
                        e
                    )

                    else -> Logger.error(
                        TAG,
                        "[:insert] Exception: ${e.localizedMessage}",
                        e
                    )
                }
            }
        }
    }

    /**
     * Get an assign thread queue item by uuid
     *
     * @param uuid
     * @return [AssignThreadQueueItem]
     */
    suspend fun get(uuid: String): AssignThreadQueueItem? {
        return withContext(Dispatchers.IO) {
            assignThreadQueueItemDao.get(uuid)
        }
    }

    /**
     * Get all assign thread queue items from a thread id
     *
     * @param threadId
     * @return [List<AssignThreadQueueItem>]
     */
    suspend fun getFromThreadId(threadId: String): List<AssignThreadQueueItem> {
        return withContext(Dispatchers.IO) {
            // A null result from the DAO becomes an empty list, so callers never have to handle
            // null here.
            assignThreadQueueItemDao.getFromThreadId(threadId) ?: emptyList()
        }
    }

    /**
     * Delete an assign thread queue item from the DB
     *
     * @param assignThreadQueueItem
     */
    suspend fun delete(assignThreadQueueItem: AssignThreadQueueItem) {
        withContext(Dispatchers.IO) {
            assignThreadQueueItemDao.delete(assignThreadQueueItem)
        }
    }

    /**
     * Assign a thread marked as assigned
     *
     * @param assignThreadQueueItem
     * @param teltadorInstance
     */
    suspend fun assign(
        assignThreadQueueItem: AssignThreadQueueItem,
        teltadorInstance: Teltador
    ) {
        withContext(Dispatchers.Default) {
            // join() suspends until the assignment job completes, so assign returns only after the
            // assignment has finished rather than as soon as it starts.
            ThreadAssignmentRepository.getInstance().assignThread(
                threadId = assignThreadQueueItem.threadId,
                teamMemberEmail = assignThreadQueueItem.teamMemberEmail,
                canBeEnqueued = false,
                teltadorInstance = teltadorInstance
            ).join()
        }
    }

    /**
     * The lazy instance is created once and shared, and lazy's default mode synchronises its first
     * initialisation across threads.
     */
    companion object {
        private const val TAG = "[AssignThreadQueueItemRepository]"

        /**
         * Get instance of {@link AssignThreadQueueItemRepository} with singleton pattern
         *
         * @return instance of AssignThreadQueueItemRepository
         */
        val instance: AssignThreadQueueItemRepository by lazy { AssignThreadQueueItemRepository() }
    }
}
