/*
 * Stores queued requests to remove a tag from a conversation and carries them out. Database reads
 * and writes run on the IO dispatcher through a DAO obtained lazily, while the untag call itself
 * is handed to TicketTagRepository on the Default dispatcher. The private constructor means
 * callers share the single instance held by the companion object.
 */
package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.api.Teltador
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.UnTagConversationQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.UnTagConversationQueueItem
import com.teltador.app.repository.conversation.TicketTagRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnTagConversationQueueItemRepository private constructor() {

    /**
     * The DAO is fetched from TeltadorDatabase.instance on first use, so the database singleton
     * must be obtainable by the time any method here is first called.
     */
    private val mUnTagConversationQueueItemDao: UnTagConversationQueueItemDao by lazy {
        TeltadorDatabase.instance.unTagConversationQueueItemDao()
    }

    // Insert failures are logged and not rethrown.
    suspend fun insert(item: UnTagConversationQueueItem) {
        withContext(Dispatchers.IO) {
            try {
                mUnTagConversationQueueItemDao.insert(item)
            } catch (throwable: Throwable) {
                // Constraint violations and cancellations are logged as warnings, while any other
                // failure is logged as an error; in every case the caller sees a normal return.
                when (throwable) {
                    is SQLiteConstraintException -> {
                        Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${throwable.localizedMessage}", throwable)
                    }
                    is CancellationException -> {
                        Logger.warn(TAG, "[:insert] CancellationException: ${throwable.localizedMessage}", throwable)
                    }
                    else -> {
                        Logger.error(TAG, "[:insert] Exception: ${throwable.localizedMessage}", throwable)
                    }
                }
            }
        }
    }

    suspend fun get(uuid: String): UnTagConversationQueueItem? {
        return withContext(Dispatchers.IO) {
            mUnTagConversationQueueItemDao.get(uuid)
        }
    }

    suspend fun delete(item: UnTagConversationQueueItem) {
        withContext(Dispatchers.IO) {
            mUnTagConversationQueueItemDao.delete(item)
        }
    }

    suspend fun unTagConversation(item: UnTagConversationQueueItem, teltadorInstance: Teltador) {
        withContext(Dispatchers.Default) {
            // Only the item's threadId and tagId are forwarded; the remaining fields of the queued
            // item are not used here.
            TicketTagRepository.instance.unTagConversation(item.threadId, item.tagId, false, teltadorInstance)
        }
    }

    companion object {
        private const val TAG = "[UnTagConversationQueueItemRepository]"

        /**
         * The delegate from lazy is synchronized by default, so concurrent first accesses still
         * create just one repository.
         */
        val instance: UnTagConversationQueueItemRepository by lazy { UnTagConversationQueueItemRepository() }
    }
}
