package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.ModifyLabelQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.ModifyLabelQueueItem
import com.teltador.app.repository.labels.LabelRepository
import com.teltador.app.repository.thread.ThreadRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository to handles queue items of type ModifyLabel
 */
class ModifyLabelQueueItemRepository private constructor() {

    companion object {

        /** Singleton instance */
        val instance: ModifyLabelQueueItemRepository by lazy {
            // The constructor is private and lazy is synchronized by default, so only one instance
            // is created, on first access.
            ModifyLabelQueueItemRepository()
        }

        /** TAG for logs */
        private const val TAG = "[ModifyLabelQueueItemRepository]"
    }

    /** ModifyLabelQueueItemDao to insert, get and delete QueueItems */
    private val mModifyLabelQueueItemDao: ModifyLabelQueueItemDao by lazy {
        // The DAO is resolved on first use, so the database instance must be available by the time
        // any method runs.
        TeltadorDatabase.instance.modifyLabelQueueItemDao()
    }

    /**
     * Get a ModifyLabelQueueItem from the database using its uuid
     * @param uuid: the uuid of the queueItem to get
     * @return the QueueItem
     */
    suspend fun get(uuid: String): ModifyLabelQueueItem? = withContext(Dispatchers.IO) {
        return@withContext mModifyLabelQueueItemDao.get(uuid)
    }

    /**
     * Insert a ModifyLabelQueueItem into the database
     * @param item: the QueueItem to insert in database
     */
    suspend fun insert(item: ModifyLabelQueueItem): Unit = withContext(Dispatchers.IO) {
        try {
            mModifyLabelQueueItemDao.insert(item)
        } catch (e: Throwable) {
            // Every failure is logged and never rethrown, so callers cannot tell whether the row
            // was stored. A constraint violation, such as an existing row with the same key, only
            // logs a warning.
            when (e) {
                is SQLiteConstraintException -> Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${e.localizedMessage}", e)
                is CancellationException -> Logger.warn(TAG, "[:insert] CancellationException: ${e.localizedMessage}", e)
                else -> Logger.error(TAG, "[:insert] Exception: ${e.localizedMessage}", e)
            }
        }
    }

    /**
     * Delete a ModifyLabelQueueItem from the database
     * @param item: the QueueItem to delete from the database
     */
    suspend fun delete(item: ModifyLabelQueueItem): Unit = withContext(Dispatchers.IO) {
        // Unlike insert, exceptions from the DAO propagate to the caller.
        mModifyLabelQueueItemDao.delete(item)
    }

    /* *********************************************************************************************
     *
     * Others
     *
     ***********************************************************************************************/

    /**
     * Send the corresponding actions to modify the labels
     * @param item: the QueueItem containing actions to send
     * @param gapiInstance: the Gapi used to send the actions
     */
    suspend fun modifyLabel(item: ModifyLabelQueueItem, gapiInstance: Gapi) = withContext(Dispatchers.Default) {

        // Get threads
        val threads = ThreadRepository.instance
                .getByIds(item.threadIds)

        // Only when the threads exist
        threads?.let {

            // Modify labels on threads
            ThreadRepository.instance.modifyLabelIds(it, getRealLabelId(item.addLabelIds),
                    getRealLabelId(item.removeLabelIds), false, gapiInstance)
                    .join()
        }

    }

    /**
     * Get the real label ids
     * @param labelIds: the ids to modify
     * @return the real ids to send
     */
    private suspend fun getRealLabelId(labelIds: List<String>): List<String> = withContext(Dispatchers.Default) {

        // Ids containing "defaultCreatedLabelId" are looked up by name after the prefix is
        // removed. For example, "defaultCreatedLabelIdWork" is looked up as "Work". If no label
        // has that name, or it has no labelId, the id is dropped, so the result can be shorter
        // than the input. All other ids are kept unchanged and in order.
        val realLabelIds: MutableList<String> = mutableListOf()

        // Loop through the labels to find real ids
        labelIds.forEach { id ->

            // Check if it is an id to change
            if (id.contains("defaultCreatedLabelId")) {

                // Change the id
                val labelName = id.removePrefix("defaultCreatedLabelId")

                // Get label
                LabelRepository.instance
                        .getLabelFromName(labelName)?.let { label ->

                            // Add label
                            label.labelId?.let { labelId -> realLabelIds.add(labelId) }
                        }

            } else {

                // The id is already good, we just add it to the list
                realLabelIds.add(id)
            }
        }

        // Return the list
        return@withContext realLabelIds

    }
}
