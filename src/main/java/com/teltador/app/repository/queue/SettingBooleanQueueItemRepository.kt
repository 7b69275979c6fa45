package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException
import com.teltador.app.apis.api.Teltador
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.SettingBooleanQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.SettingBooleanQueueItem
import com.teltador.app.repository.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class SettingBooleanQueueItemRepository private constructor() {
    /**
     * The DAO is looked up on first use, so the database instance is not needed when the
     * repository is created.
     */
    private val mSettingBooleanQueueItemDao: SettingBooleanQueueItemDao by lazy {
        TeltadorDatabase.instance.settingBooleanQueueItemDao()
    }

    /**
     * The function `insert` inserts a setting boolean queue item into the
     * database.
     *
     * @param item The parameter "item" is of type SettingBooleanQueueItem. It
     * represents an item that will be inserted into the database.
     */
    suspend fun insert(item: SettingBooleanQueueItem) {
        // Database access is moved to the IO dispatcher, so callers may suspend from the main
        // thread.
        withContext(Dispatchers.IO) {
            try {
                mSettingBooleanQueueItemDao.insert(item)
            } catch (t: Throwable) {
                // Every failure is logged here and only a cancellation is rethrown: the caller,
                // the queue's enqueue, runs in GlobalScope with no handler. A constraint
                // violation, such as a duplicate key, is treated as a warning only.
                when (t) {
                    is SQLiteConstraintException -> {
                        Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${t.localizedMessage}", t)
                    }
                    is CancellationException -> {
                        // Cancellation is logged as a warning rather than an error, and it is
                        // then rethrown.
                        Logger.warn(TAG, "[:insert] CancellationException: ${t.localizedMessage}", t)
                        throw t
                    }
                    else -> {
                        Logger.error(TAG, "[:insert] Exception: ${t.localizedMessage}", t)
                    }
                }
            }
        }
    }

    /**
     * The function "get" retrieves a SettingBooleanQueueItem from the database
     * based on its UUID.
     *
     * @param uuid A unique identifier (UUID) is a string that is used to uniquely
     * identify a specific object or entity. It is typically a long and random
     * string of characters, numbers, and hyphens. In this context, the UUID is
     * used to retrieve a specific SettingBooleanQueueItem from the database.
     *
     * @return The function `get` is returning a `SettingBooleanQueueItem` object.
     */
    suspend fun get(uuid: String): SettingBooleanQueueItem? {
        return withContext(Dispatchers.IO) {
            mSettingBooleanQueueItemDao.get(uuid)
        }
    }

    /**
     * The function retrieves a list of setting boolean queue items based on a
     * given setting name.
     *
     * @param settingName The parameter `settingName` is a string that represents
     * the name of a setting. It is used to filter the items in the
     * `SettingBooleanQueueItem` list and retrieve only those items that have a
     * matching setting name.
     *
     * @return The function `getAllFromSettingName` returns a list of
     * `SettingBooleanQueueItem` objects.
     */
    suspend fun getAllFromSettingName(settingName: String): List<SettingBooleanQueueItem> {
        return withContext(Dispatchers.IO) {
            // A null result from the DAO becomes an empty list, so callers never have to handle
            // null.
            mSettingBooleanQueueItemDao.getAllFromSettingName(settingName) ?: emptyList()
        }
    }

    /**
     * The function "delete" deletes a SettingBooleanQueueItem from the database.
     *
     * @param item A SettingBooleanQueueItem object that represents the item to be deleted.
     */
    suspend fun delete(item: SettingBooleanQueueItem) {
        withContext(Dispatchers.IO) {
            mSettingBooleanQueueItemDao.delete(item)
        }
    }

    /**
     * The function updates a setting in a Firebase database using a coroutine.
     *
     * @param item The "item" parameter is of type SettingBooleanQueueItem. It
     * represents an item that contains information about a setting and its
     * boolean value.
     *
     * @param teltadorInstance The `teltadorInstance` parameter is of type
     * `Teltador` and represents an instance of the Teltador class. It is used to
     * update the setting in Firebase.
     */
    suspend fun updateSettingInFirebase(item: SettingBooleanQueueItem, teltadorInstance: Teltador) {
        withContext(Dispatchers.Default) {
            SettingsRepository.instance.updateSettingInFirebase(
                item.settingName,
                item.value,
                false,
                teltadorInstance
            )
        }
    }

    companion object {
        private const val TAG = "[SettingBooleanQueueItemRepository]"
        /**
         * The constructor is private, so this lazily created instance is the only one. The default
         * lazy initialisation is synchronised, so concurrent first calls still share it.
         */
        val instance: SettingBooleanQueueItemRepository by lazy { SettingBooleanQueueItemRepository() }
    }
}
