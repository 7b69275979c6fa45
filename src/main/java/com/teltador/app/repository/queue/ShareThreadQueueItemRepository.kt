/*
 * Stores, looks up and removes queued thread-share items through a DAO taken from the shared
 * database, and hands an item's fields to ShareRepository to perform the share. Callers use the
 * single lazily created instance, and the DAO itself is resolved only on first use. Database calls
 * are switched to the IO dispatcher, while sharing runs on the Default dispatcher.
 */
package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.api.Teltador
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.ShareThreadQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.ShareThreadQueueItem
import com.teltador.app.repository.ShareRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ShareThreadQueueItemRepository private constructor() {

    /**
     * Resolved lazily, so the database instance is not touched until a method first needs the DAO.
     */
    private val shareThreadQueueItemDao: ShareThreadQueueItemDao by lazy {
        TeltadorDatabase.instance.shareThreadQueueItemDao()
    }

    companion object {
        private const val TAG = "[ShareThreadQueueItemRepository]"

        val instance: ShareThreadQueueItemRepository by lazy {
            ShareThreadQueueItemRepository()
        }
    }

    /**
     * No exception is rethrown: a constraint violation or cancellation is logged as a warning,
     * anything else as an error, and the call returns normally.
     */
    suspend fun insert(item: ShareThreadQueueItem) {
        withContext(Dispatchers.IO) {
            try {
                shareThreadQueueItemDao.insert(item)
            } catch (e: SQLiteConstraintException) {
                Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${e.localizedMessage}", e)
            } catch (e: CancellationException) {
                Logger.warn(TAG, "[:insert] CancellationException: ${e.localizedMessage}", e)
            } catch (e: Throwable) {
                Logger.error(TAG, "[:insert] Exception: ${e.localizedMessage}", e)
            }
        }
    }

    suspend fun get(uuid: String) = withContext(Dispatchers.IO) {
        shareThreadQueueItemDao.get(uuid)
    }

    suspend fun delete(item: ShareThreadQueueItem) = withContext(Dispatchers.IO) {
        shareThreadQueueItemDao.delete(item)
    }

    /**
     * Passes the item's threadId, subject and sharedEmail, and returns whatever ShareRepository's
     * share returns.
     */
    suspend fun share(item: ShareThreadQueueItem, teltadorInstance: Teltador) = withContext(Dispatchers.Default) {
        ShareRepository.instance.share(item.threadId, item.subject, item.sharedEmail, false, teltadorInstance)
    }
}
