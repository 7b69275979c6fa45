/*
 * Wraps the DAO for queued note-creation items, running every database call on the IO dispatcher
 * so callers can use it from any coroutine. One lazily built instance holds one DAO taken from the
 * shared database. Items are stored with insert, found by uuid or note id, sent on through
 * NoteRepository.createNote, and removed with delete.
 */
package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.api.Teltador
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.CreateNoteQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.CreateNoteQueueItem
import com.teltador.app.repository.NoteRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreateNoteQueueItemRepository private constructor() {
    /**
     * The DAO is resolved on first use, so the database singleton is only touched once a method
     * runs.
     */
    private val mCreateNoteQueueItemDao: CreateNoteQueueItemDao by lazy {
        TeltadorDatabase.instance.createNoteQueueItemDao()
    }

    suspend fun get(uuid: String): CreateNoteQueueItem? = withContext(Dispatchers.IO) {
        return@withContext mCreateNoteQueueItemDao.get(uuid)
    }

    suspend fun getFromNoteId(noteId: String): CreateNoteQueueItem? = withContext(Dispatchers.IO) {
        return@withContext mCreateNoteQueueItemDao.getFromNoteId(noteId)
    }

    suspend fun insert(item: CreateNoteQueueItem) {
        withContext(Dispatchers.IO) {
            try {
                mCreateNoteQueueItemDao.insert(item)
            } catch (e: Throwable) {
                // Any failure is caught here and only logged, never rethrown: constraint
                // violations and cancellation as warnings, anything else as an error.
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
     * Unlike insert, delete has no catch, so DAO exceptions reach the caller.
     */
    suspend fun delete(item: CreateNoteQueueItem) {
        withContext(Dispatchers.IO) {
            mCreateNoteQueueItemDao.delete(item)
        }
    }

    /**
     * Passes the stored fields, plus a fixed false, to NoteRepository on the Default dispatcher;
     * the queued item is left in the database.
     */
    suspend fun createNote(item: CreateNoteQueueItem, teltadorInstance: Teltador) {
        withContext(Dispatchers.Default) {
            NoteRepository.instance.createNote(
                item.threadId,
                item.body,
                item.subject,
                item.sharedWith,
                item.mentioned,
                false,
                teltadorInstance
            )
        }
    }

    companion object {
        private const val TAG = "[CreateNoteQueueItemRepository]"

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still share one
         * instance.
         */
        val instance by lazy {
            CreateNoteQueueItemRepository()
        }
    }
}
