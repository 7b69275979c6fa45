/*
 * Singleton that stores, fetches and removes permanent-delete queue items through a DAO taken
 * lazily from TeltadorDatabase.instance, running each DAO call on Dispatchers.IO.
 * deletePermanently passes an item's message ids to MessageRepository on Dispatchers.Default. Only
 * insert catches failures; get, delete and deletePermanently let exceptions reach the caller.
 */
package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.DeletePermanentlyMessagesQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.DeletePermanentlyMessagesQueueItem
import com.teltador.app.repository.thread.MessageRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeletePermanentlyMessagesQueueItemRepository private constructor() {
    companion object {
        private const val TAG = "[DeletePermanentlyMessagesQueueItemRepository]"

        /**
         * Kotlin's default lazy is synchronized, so concurrent first reads still build one
         * instance.
         */
        val instance: DeletePermanentlyMessagesQueueItemRepository by lazy {
            DeletePermanentlyMessagesQueueItemRepository()
        }
    }

    /**
     * First resolved inside an IO-dispatched block, since only insert, get and delete touch it.
     */
    private val mDao: DeletePermanentlyMessagesQueueItemDao by lazy { TeltadorDatabase.instance
        .deletePermanentlyMessagesQueueItemDao() }

    suspend fun insert(item: DeletePermanentlyMessagesQueueItem) {
        withContext(Dispatchers.IO) {
            try {
                mDao.insert(item)
            } catch (err: Throwable) {
                if (err is SQLiteConstraintException)
                    Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${err.localizedMessage}", err)
                else if (err is CancellationException)
                    Logger.warn(TAG, "[:insert] CancellationException: ${err.localizedMessage}", err)
                else
                    Logger.error(TAG, "[:insert] Exception: ${err.localizedMessage}", err)
            }
        }
    }

    /**
     * Result type follows mDao.get.
     */
    suspend fun get(uuid: String) = withContext(Dispatchers.IO) {
        mDao.get(uuid)
    }

    suspend fun delete(item: DeletePermanentlyMessagesQueueItem) {
        withContext(Dispatchers.IO) {
            mDao.delete(item)
        }
    }

    suspend fun deletePermanently(item: DeletePermanentlyMessagesQueueItem, gapiInstance: Gapi) {
        // The item's message ids go to MessageRepository as they stand.
        withContext(Dispatchers.Default) {
            MessageRepository.getInstance().deletePermanently(
                item.messageIds,
                false,
                gapiInstance
            )
        }
    }
}
