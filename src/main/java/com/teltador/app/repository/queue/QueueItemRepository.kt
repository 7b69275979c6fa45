/*
 * Stores offline queue items through one lazily created repository instance, which sends each call
 * to the queue item DAO on the IO dispatcher so callers suspend instead of blocking. Statuses are
 * saved as the enum constant's name, and both updateStatus and setRunningItemsPending depend on
 * that. Only insert catches failures; the other methods pass DAO exceptions on to the caller.
 */
package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException

import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.QueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.QueueItem

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QueueItemRepository private constructor() {
    companion object {
        private const val TAG: String = "[QueueItemRepository]"

        val instance: QueueItemRepository by lazy {
            QueueItemRepository()
        }
    }

    /**
     * The DAO is fetched on first use, so the database instance is not touched until a queue
     * method runs.
     */
    private val queueItemDao: QueueItemDao by lazy {
        TeltadorDatabase.instance.queueItemDao()
    }

    suspend fun insert(item: QueueItem) = withContext(Dispatchers.IO) {
        // Constraint violations, cancellation and any other throwable are logged and not rethrown,
        // so insert returns normally either way.
        try {
            queueItemDao.insert(item)
        } catch(se: SQLiteConstraintException) {
            Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${se.localizedMessage}", se)
        } catch (ce: CancellationException) {
            Logger.warn(TAG, "[:insert] CancellationException: ${ce.localizedMessage}", ce)
        } catch (ex: Throwable) {
            Logger.error(TAG, "[:insert] Exception: ${ex.localizedMessage}", ex)
        }
    }

    suspend fun deleteFromUuid(uuid: String) = withContext(Dispatchers.IO) {
        queueItemDao.deleteFromUuid(uuid)
    }

    suspend fun delete(item: QueueItem) = withContext(Dispatchers.IO) {
        queueItemDao.delete(item)
    }

    suspend fun getAll(): List<QueueItem> = withContext(Dispatchers.IO) {
        // If the DAO returns null, this gives an empty list, and countQueueItems gives 0.
        return@withContext queueItemDao.getAll() ?: listOf()
    }

    suspend fun countQueueItems(): Int = withContext(Dispatchers.IO) {
        return@withContext queueItemDao.count() ?: 0
    }

    suspend fun updateStatus(uuid: String, status: OfflineActionQueue.QueueStatus) = withContext(Dispatchers.IO) {
        queueItemDao.updateStatus(uuid, status.name)
    }

    suspend fun setRunningItemsPending() = withContext(Dispatchers.IO) {
        // Raw SQL turns every RUNNING row back to PENDING in one statement and leaves rows in any
        // other status unchanged.
        TeltadorDatabase.instance.openHelper.writableDatabase.execSQL(
            "UPDATE queue_item SET status = ? WHERE status = ?",
            arrayOf(OfflineActionQueue.QueueStatus.PENDING.name, OfflineActionQueue.QueueStatus.RUNNING.name)
        )
    }

    suspend fun updateRetryLeft(uuid: String, retryLeft: Int) {
        withContext(Dispatchers.IO) {
            queueItemDao.updateRetryLeft(
                uuid = uuid,
                retryLeft = retryLeft
            )
        }
    }
}
