/*
 * Keeps a queue of pending "assign or create ticket tag" items and carries one out. Store, lookup
 * and delete calls pass straight to a DAO taken from TeltadorDatabase and run on Dispatchers.IO.
 * Executing an item hands its thread id and tag name to TicketTagRepository on
 * Dispatchers.Default. Callers reach the class only through the shared lazy instance.
 */
package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException

import com.teltador.app.apis.api.Teltador
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.AssignOrCreateTicketTagQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.AssignOrCreateTicketTagQueueItem
import com.teltador.app.repository.conversation.TicketTagRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AssignOrCreateTicketTagQueueItemRepository private constructor() {

    /**
     * Lazy, so the database is first touched on the first DAO call, not when the singleton is
     * built.
     */
    private val dao: AssignOrCreateTicketTagQueueItemDao by lazy {
        TeltadorDatabase.instance.assignOrCreateTicketTagQueueItemDao()
    }

    suspend fun insert(item: AssignOrCreateTicketTagQueueItem) {
        withContext(Dispatchers.IO) {
            try {
                dao.insert(item)
            } catch (th: Throwable) {
                // Constraint violations and cancellation are logged as warnings and anything else
                // as an error; none of them reaches the caller, so a failed insert looks the same
                // as a stored one.
                when (th) {
                    is SQLiteConstraintException -> {
                        Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${th.localizedMessage}", th)
                    }
                    is CancellationException -> {
                        Logger.warn(TAG, "[:insert] CancellationException: ${th.localizedMessage}", th)
                    }
                    else -> {
                        Logger.error(TAG, "[:insert] Exception: ${th.localizedMessage}", th)
                    }
                }
            }
        }
    }

    suspend fun get(uuid: String): AssignOrCreateTicketTagQueueItem? =
        withContext(Dispatchers.IO) {
            dao.get(uuid)
        }

    suspend fun getByThreadIdAndName(
        threadId: String,
        tagName: String,
    ): AssignOrCreateTicketTagQueueItem? =
        withContext(Dispatchers.IO) {
            dao.getByThreadIdAndName(threadId, tagName)
        }

    suspend fun delete(item: AssignOrCreateTicketTagQueueItem) {
        withContext(Dispatchers.IO) {
            dao.delete(item)
        }
    }

    suspend fun assignOrCreateTicketTag(
        item: AssignOrCreateTicketTagQueueItem,
        teltadorInstance: Teltador,
    ) {
        // The stored item is not removed here; deleting it is left to the caller.
        withContext(Dispatchers.Default) {
            TicketTagRepository.instance.assignOrCreateTag(
                item.threadId,
                item.tagName,
                false,
                teltadorInstance,
            )
        }
    }

    companion object {
        private const val TAG = "[AssignOrCreateTicketTagQueueItemRepository]"

        /**
         * The private constructor makes this the only way to get an instance, created on first
         * access.
         */
        val instance by lazy { AssignOrCreateTicketTagQueueItemRepository() }
    }

}
