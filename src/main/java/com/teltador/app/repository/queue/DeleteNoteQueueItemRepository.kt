package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.api.Teltador
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.DeleteNoteQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.DeleteNoteQueueItem
import com.teltador.app.repository.NoteRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeleteNoteQueueItemRepository private constructor() {

    /**
     * Lazy so the database instance is first reached on the first DAO call, not when the singleton
     * is created.
     */
    private val mDeleteNoteQueueItemDao: DeleteNoteQueueItemDao by lazy {
        TeltadorDatabase.instance
            .deleteNoteQueueItemDao()
    }

    /**
     * Insert a delete note queue item.
     * @param deleteNoteQueueItem Delete note queue item
     */
    suspend fun insert(deleteNoteQueueItem: DeleteNoteQueueItem) =
        withContext(Dispatchers.IO) {
            try {
                mDeleteNoteQueueItemDao.insert(deleteNoteQueueItem)
            }
            catch (err: Throwable) {
                // Every failure, cancellation included, is logged and not rethrown, so insert
                // returns normally whether or not the row was stored. A constraint violation is
                // only a warning.
                when (err) {
                    is SQLiteConstraintException -> Logger.warn(
                        TAG, "[:insert]" +
                                " SQLiteConstraintException: ${err.localizedMessage}", err)

                    is CancellationException -> Logger.warn(
                        TAG, "[:insert]" +
                                " CancellationException: ${err.localizedMessage}", err)

                    else -> Logger.error(
                        TAG, "[:insert]" +
                                " Exception: ${err.localizedMessage}", err)
                }
            }
        }

    /**
     * Get delete note queue item
     * @param uuid Delete note queue item uuid
     */
    suspend fun get(
        uuid: String
    ): DeleteNoteQueueItem? =
        withContext(Dispatchers.IO) {
            return@withContext mDeleteNoteQueueItemDao.get(uuid)
        }

    /**
     * Delete a delete note queue item
     * @param deleteNoteQueueItem Delete Note queue item
     */
    suspend fun delete(deleteNoteQueueItem: DeleteNoteQueueItem) =
        withContext(Dispatchers.IO) {
            mDeleteNoteQueueItemDao.delete(deleteNoteQueueItem)
        }

    /**
     * Delete note on server.
     * @param deleteNoteQueueItem Delete note queue item
     * @param teltadorInstance Teltador api instance
     */
    suspend fun deleteNote(
        deleteNoteQueueItem: DeleteNoteQueueItem,
        teltadorInstance: Teltador
    ) = withContext(Dispatchers.Default) {
        val job = NoteRepository.instance.deleteNote(
            threadId = deleteNoteQueueItem.threadId,
            noteId = deleteNoteQueueItem.noteId,
            canBeEnqueued = false,
            teltadorInstance = teltadorInstance
        )
        // Waits for the server delete to finish before returning, so callers act only after it is
        // done. join does not rethrow the job's own failure.
        job.join()
    }

    companion object {
        /**
         * Tag name for logger
         */
        private const val TAG = "[DeleteNoteQueueItemRepository]"

        /**
         * Delete note queue item repository instance
         */
        val instance: DeleteNoteQueueItemRepository by lazy {
            // The private constructor makes this lazy value the only instance.
            DeleteNoteQueueItemRepository()
        }
    }
}
