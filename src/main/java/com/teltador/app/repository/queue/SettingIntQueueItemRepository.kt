/*
 * Keeps queued integer-setting items in the local database and hands them to SettingsRepository.
 * Each DAO call is moved onto the IO dispatcher, so callers can use it from any coroutine. Items
 * are added with insert, looked up by uuid or setting name, and removed with delete. A single lazy
 * instance fetches the DAO from the database singleton on first use.
 */
package com.teltador.app.repository.queue

import android.database.sqlite.SQLiteConstraintException

import com.teltador.app.apis.api.Teltador
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.queue.SettingIntQueueItemDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.SettingIntQueueItem
import com.teltador.app.repository.SettingsRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so code gets the shared object through the companion's instance.
 */
class SettingIntQueueItemRepository private constructor() {

    /**
     * This is resolved on first access, so the database is not touched until a method runs.
     */
    private val mSettingIntQueueItemDao: SettingIntQueueItemDao
            by lazy { TeltadorDatabase.instance.settingIntQueueItemDao() }

    suspend fun insert(item: SettingIntQueueItem) = withContext(Dispatchers.IO) {
        // Failures are logged and swallowed, so insert never throws to its caller. Constraint
        // violations and cancellations are logged as warnings, and anything else as an error.
        try {
            mSettingIntQueueItemDao.insert(item)
        }catch (t: Throwable){
            when(t){
                is SQLiteConstraintException -> {
                    Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${t.localizedMessage}", t)
                }
                is CancellationException -> {
                    Logger.warn(TAG, "[:insert] CancellationException: ${t.localizedMessage}", t)
                }
                else -> {
                    Logger.error(TAG, "[:insert] Exception: ${t.localizedMessage}", t)
                }
            }
        }
    }

    suspend fun get(uuid: String): SettingIntQueueItem? = withContext(Dispatchers.IO) {
        mSettingIntQueueItemDao.get(uuid)
    }

    suspend fun getAllFromSettingName(settingName: String): List<SettingIntQueueItem> = withContext(Dispatchers.IO) {
        // A null from the DAO becomes an empty list.
        mSettingIntQueueItemDao.getAllFromSettingName(settingName)?: listOf()
    }

    suspend fun delete(item: SettingIntQueueItem) = withContext(Dispatchers.IO) {
        mSettingIntQueueItemDao.delete(item)
    }

    suspend fun updateSettingInFirebase(
            item: SettingIntQueueItem,
            teltadorInstance: Teltador
    ) = withContext(Dispatchers.Default) {
        // This only forwards the name and value with a false flag. It does not remove the item;
        // delete is a separate call.
        SettingsRepository.instance.updateSettingInFirebase(
                item.settingName,
                item.value,
                false,
                teltadorInstance
        )
    }

    companion object {

        private const val TAG = "[SettingIntQueueItemRepository]"

        /**
         * This is created on first access and then shared.
         */
        val instance: SettingIntQueueItemRepository by
        lazy { SettingIntQueueItemRepository() }
    }
}
