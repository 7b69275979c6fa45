/*
 * Keeps one user's settings in step between the remote settings endpoint and the local database,
 * through a single instance created on first use. Remote writes go through
 * updateSettingInFirebase, either called directly or handed to mQueue by
 * enqueueUpdateSettingInFirebase. While offline, only Boolean and Int changes are kept in
 * OfflineActionQueue. fetchSettings pulls the remote settings, fills defaults and merges them with
 * the locally stored mobile settings before writing through insert, while reads go straight to
 * SettingsDao on the IO dispatcher.
 */
package com.teltador.app.repository

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.settings.mobile.MobileSettings
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.user.SettingsDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.SimpleQueue
import com.teltador.app.helpers.queue.items.SettingBooleanQueueItem
import com.teltador.app.helpers.queue.items.SettingIntQueueItem
import com.teltador.app.ui.activity.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class SettingsRepository private constructor() {
    companion object {
        private const val TAG = "[SettingsRepository]"

        /* private stuff */
        private val REPOSITORY_INSTANCE: SettingsRepository by lazy { SettingsRepository() }
        /* end of private stuff */

        /* public stuff */
        val instance: SettingsRepository
            get() {
                return REPOSITORY_INSTANCE
            }
        /* end of public stuff */
    }

    /**
     *
     *
     * Private members
     */
    private val mSettingsDao: SettingsDao by lazy {
        // The database is opened only when a DAO method is first needed.
        TeltadorDatabase.instance.settingsDao()
    }

    /**
     * One queue is shared by every caller, since the repository has a single instance.
     */
    private val mQueue: SimpleQueue = SimpleQueue()

    /**
     *
     *
     * Public methods
     */
    suspend fun enqueueUpdateSettingInFirebase(settingName: String, value: Any?) = withContext(Dispatchers.Default) {
        // The update is wrapped as a block for mQueue rather than run here, so this function can
        // return before the update is sent.
        mQueue.enqueue {
            updateSettingInFirebase(settingName, value)
        }

        return@withContext
    }

    suspend fun updateSettingInFirebase(settingName: String, value: Any?, canBeEnqueued: Boolean = true,
                                        teltadorInstance: Teltador = Teltador.instance) = withContext(Dispatchers.Default) {
        // Offline with canBeEnqueued false, the change is not kept; values other than Boolean or
        // Int are not kept either.
        if (!BaseActivity.isOfflineMode) {
            // A null value returns from withContext before the request is built, so nulls are
            // never sent.
            Teltador.call(
                Endpoints::setSettings,
                teltadorInstance,
                settingName,
                Request.SettingsEditBody(value ?: return@withContext),
                awaitSignIn = true,
                retryLeft = 3
            )
        } else if (canBeEnqueued) {
            // offline: keep the change for later, only boolean and int values are supported
            when (value) {
                is Boolean -> {
                    OfflineActionQueue.enqueue(SettingBooleanQueueItem(
                        settingName,
                        value
                    ))
                }
                is Int -> {
                    OfflineActionQueue.enqueue(SettingIntQueueItem(
                        settingName,
                        value
                    ))
                }
            }
        }

        return@withContext
    }

    suspend fun insert(settings: Settings) = withContext(Dispatchers.IO) {
        // Every Throwable is caught and logged, so callers such as fetchSettings never see an
        // insert failure.
        try {
            mSettingsDao.insert(settings)
        } catch (e: Throwable) {
            // Constraint and cancellation failures are logged as warnings, and all others as
            // errors.
            if (e is SQLiteConstraintException) {
                Logger.warn(
                    TAG,
                    "[:insert] SQLiteConstraintException: ${e.localizedMessage}",
                    e
                )
            } else if (e is CancellationException) {
                Logger.warn(
                    TAG,
                    "[:insert] CancellationException: ${e.localizedMessage}",
                    e
                )
            } else {
                Logger.error(
                    TAG,
                    "[:insert] Exception: ${e.localizedMessage}",
                    e
                )
            }
        }

        return@withContext
    }

    fun getOfCurrentUserObservable(): LiveData<Settings> = liveData(context = Dispatchers.IO) {
        // emitSource forwards the DAO's LiveData, so each database change reaches observers of the
        // returned value.
        emitSource(mSettingsDao.getOfCurrentUserObservable() as LiveData<Settings>)
    }

    suspend fun getOfUserEmail(email: String) = withContext(Dispatchers.IO) {
        return@withContext mSettingsDao.get(email)
    }

    suspend fun getOfCurrentUser() = withContext(Dispatchers.IO) {
        return@withContext mSettingsDao.getOfCurrentUser()
    }

    suspend fun fetchSettings(awaitSignIn: Boolean = true) = withContext(Dispatchers.Default) {
        // Without a signed-in user id, nothing is fetched or stored.
        val authUserId = Gapi.currentUserId() ?: return@withContext

        val settingsResponse = Teltador.fetch(
            Endpoints::getSettings,
            awaitSignIn,
            Teltador.instance,
            3
        ) ?: return@withContext
        // A response with any null field is dropped, and the stored settings stay unchanged.
        if (!settingsResponse.allFieldAreNotNull()) {
            return@withContext
        }

        // These default mobile settings are stored only when the user has no row yet.
        val settingsBuilt = Settings(
            authUserId,
            MobileSettings.default(),
            settingsResponse.data
        )

        settingsBuilt.firebaseSettings.fillDefaultIfNull()

        val settingsInDb = getOfCurrentUser()
        // For example, if a row exists, its userId and mobileSettings are kept and only
        // firebaseSettings are replaced with the fetched ones.
        if (settingsInDb == null) {
            // db doesn't have this entry yet, insert it
            insert(settingsBuilt)
        } else {
            // db has entry, update it while keeping the local mobile settings
            val settingToInsert = Settings(
                settingsInDb.userId,
                settingsInDb.mobileSettings,
                settingsBuilt.firebaseSettings
            )

            insert(settingToInsert)
        }

        // This check on the fetched settings becomes the result of fetchSettings; the early
        // returns above yield Unit instead.
        settingsBuilt.firebaseSettings.haveOldStringBoolean()
    }
    /* end of public methods */
}
