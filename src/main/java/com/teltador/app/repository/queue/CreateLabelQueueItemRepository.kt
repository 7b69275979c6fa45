/*
 * Stores and looks up queued label-creation items through a Room-style DAO, and turns a queued
 * item into a real label through LabelRepository. One lazily built instance holds a DAO that is
 * also fetched lazily, so the database is opened only when the first query runs. The DAO calls run
 * on the IO dispatcher. Failures in insert are only logged, while the other DAO calls pass
 * exceptions to the caller.
 */
package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.CreateLabelQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.CreateLabelQueueItem
import com.teltador.app.repository.labels.LabelRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CreateLabelQueueItemRepository private constructor() {
    /**
     * Resolved on first use, so TeltadorDatabase.instance is not touched while the repository is
     * only being created.
     */
    private val mCreateLabelQueueItemDao: CreateLabelQueueItemDao by lazy { TeltadorDatabase.instance.createLabelQueueItemDao() }

    companion object {
        private const val TAG = "[CreateLabelQueueItemRepository]"

        val instance: CreateLabelQueueItemRepository by lazy {
            CreateLabelQueueItemRepository()
        }
    }

    /**
     * Failures never reach the caller. A constraint violation, such as a duplicate key, and
     * cancellation are logged as warnings, anything else as an error, and the call still returns
     * Unit.
     */
    suspend fun insert(item: CreateLabelQueueItem): Unit = withContext(Dispatchers.IO) {
        try {
            mCreateLabelQueueItemDao.insert(item)
        } catch (e: Throwable) {
            if (e is SQLiteConstraintException) {
                Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${e.localizedMessage}", e)
            } else if (e is CancellationException) {
                Logger.warn(TAG, "[:insert] CancellationException: ${e.localizedMessage}", e)
            } else {
                Logger.error(TAG, "[:insert] Exception: ${e.localizedMessage}", e)
            }
        }
    }

    suspend fun get(uuid: String) = withContext(Dispatchers.IO) {
        mCreateLabelQueueItemDao.get(uuid)
    }

    suspend fun getFromUserIdAndLabelName(userId: String, labelName: String) = withContext(Dispatchers.IO) {
        mCreateLabelQueueItemDao.getFromUserIdAndLabelName(userId, labelName)
    }

    suspend fun delete(item: CreateLabelQueueItem): Unit = withContext(Dispatchers.IO) {
        mCreateLabelQueueItemDao.delete(item)
    }

    /**
     * Runs on Default rather than IO. The default-id entry is deleted only after createLabel
     * returns without throwing; if it throws, that entry stays.
     */
    suspend fun createLabel(labelName: String, gapiInstance: Gapi): Unit = withContext(Dispatchers.Default) {
        LabelRepository.instance.createLabel(labelName, false, gapiInstance)
        // Remove the label stored under the default id built from the label name
        LabelRepository.instance.deleteLabelId(CreateLabelQueueItem.buildDefaultLabelId(labelName))
    }
}
