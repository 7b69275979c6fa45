/*
 * Keeps user accounts and a blacklist tracker in the local database and syncs them with the
 * Teltador backend. A single lazily built instance obtains its DAOs from the database singleton on
 * first use. Local reads are exposed as LiveData or suspend calls, and local writes switch to
 * Dispatchers.IO. Network calls go through Teltador.call or Teltador.fetch on Dispatchers.Default
 * and accept a response only when allFieldAreNotNull passes. Deleting the signed-in account also
 * clears it through CurrentUserRepository first.
 */
package com.teltador.app.repository

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BlackListTracker
import com.teltador.app.apis.model.user.User
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.BlackListTrackerDao
import com.teltador.app.database.dao.user.UserDao
import com.teltador.app.helpers.Logger
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The private constructor leaves the companion's instance as the only way to get a repository.
 */
class UserRepository private constructor() {

    /**
     * Lazy, so the database is not opened until a user method first needs it.
     */
    internal val mUserDao: UserDao by lazy { TeltadorDatabase.instance.userDao() }
    private val mBlackListTrackerDao: BlackListTrackerDao by lazy { TeltadorDatabase.instance.blackListTrackerDao() }


    fun getAllSortedObservable(): LiveData<List<User>> {
        // The liveData builder runs on IO, and emitSource forwards every update from the DAO's
        // LiveData while it is observed.
        return liveData(Dispatchers.IO) { emitSource(mUserDao.getAllSortedObservable()) }
    }

    fun getAllObservable(): LiveData<List<User>> {
        return liveData(Dispatchers.IO) { emitSource(mUserDao.getAllObservable()) }
    }

    suspend fun getAll(): List<User> {
        // A null result from the DAO becomes an empty list, so callers never get null.
        return mUserDao.getAll() ?: emptyList()
    }

    /**
     * Runs the DAO lookup on the caller's thread, since there is no dispatcher switch;
     * updateOrSave calls it inside Dispatchers.Default.
     */
    fun getByEmail(email: String): User? {
        return mUserDao.getByEmail(email)
    }

    suspend fun updateOrSave(user: User) {
        withContext(Dispatchers.Default) {
            // The email decides the path: an unknown email is inserted, a known one is updated as
            // a whole row.
            if (getByEmail(user.email) == null) save(user) else update(user)
        }
    }

    suspend fun updateUserInfo(user: User) {
        withContext(Dispatchers.IO) {
            // Writes only these five profile fields for the matching email, leaving the token and
            // other columns unchanged.
            mUserDao.updateUserInfo(user.email, user.displayName, user.imageUrl, user.lastName, user.firstName)
        }
    }

    suspend fun updateUserCredential(user: User) {
        withContext(Dispatchers.IO) {
            // Touches only the access token and expiry, which keeps a credential refresh from
            // overwriting profile data.
            mUserDao.updateUserCredential(user.email, user.accessToken, user.expires)
        }
    }

    private suspend fun save(user: User) {
        withContext(Dispatchers.IO) {
            try {
                mUserDao.insert(user)
            } catch (e: Throwable) {
                // Insert failures never reach the caller; constraint violations and cancellation
                // are logged as warnings, anything else as an error.
                when (e) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:save] SQLiteConstraintException: ${e.localizedMessage}", e)
                    is CancellationException -> Logger.warn(TAG, "[:save] CancellationException: ${e.localizedMessage}", e)
                    else -> Logger.error(TAG, "[:save] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    suspend fun update(user: User) {
        withContext(Dispatchers.IO) {
            mUserDao.update(user)
        }
    }

    suspend fun setUserOnboardingDone(userEmail: String) {
        withContext(Dispatchers.IO) {
            mUserDao.setOnboardingDone(userEmail)
        }
    }

    suspend fun deleteUser(email: String) {
        withContext(Dispatchers.IO) {
            try {
                // If the account being deleted is the signed-in one, its current-user record is
                // cleared first; if that throws, the row below is not deleted and the error is
                // only logged.
                if (Gapi.instance.userId == email) {
                    CurrentUserRepository.instance.deleteCurrentUser()
                }
                mUserDao.deleteUser(email)
            } catch (e: Throwable) {
                Logger.error(TAG, "[:deleteUser] Exception: ${e.localizedMessage}", e)
            }
        }
    }

    suspend fun insertBlackListTracker(blackList: BlackListTracker) {
        withContext(Dispatchers.IO) {
            try {
                mBlackListTrackerDao.insert(blackList)
            } catch (e: Throwable) {
                when (e) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:insertBlackListTracker] SQLiteConstraintException: ${e.localizedMessage}", e)
                    is CancellationException -> Logger.warn(TAG, "[:insertBlackListTracker] CancellationException: ${e.localizedMessage}", e)
                    else -> Logger.error(TAG, "[:insertBlackListTracker] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    suspend fun getBlackListTracker(): BlackListTracker {
        return withContext(Dispatchers.Default) {
            // Tries the stored tracker, then a network fetch that also saves, then an unsaved
            // tracker with id 1 and an empty list.
            mBlackListTrackerDao.get() ?: fetchBlackList() ?: BlackListTracker(1, emptyList<String>())
        }
    }


    suspend fun refreshTeltadorToken(refreshToken: String): Response.RefreshTokenResult? {
        return withContext(Dispatchers.Default) {
            // Unlike the blacklist and settings calls, this passes awaitSignIn = false.
            Teltador.call(Endpoints::refreshToken, Teltador.instance, Request.RefreshTokenBody(refreshToken), awaitSignIn = false)
        }
    }

    suspend fun logoutUser(refreshToken: String) {
        // Runs in the caller's context and discards the result.
        Teltador.call(Endpoints::logout, Teltador.instance, Request.LogoutBody(refreshToken, "android"), awaitSignIn = false)
    }

    suspend fun fetchUserDetail(awaitSignIn: Boolean = true) {
        withContext(Dispatchers.Default) {
            // If the response has a null field, or no current user exists, nothing is saved and no
            // error is raised.
            Teltador.fetch(Endpoints::getUserDetail, awaitSignIn = awaitSignIn)?.takeIf { it.allFieldAreNotNull() }
                ?.also { CurrentUserRepository.instance.getCurrentUser()?.user?.saveDetail(it.data) }
        }
    }

    suspend fun fetchBlackList(): BlackListTracker? {
        return withContext(Dispatchers.Default) {
            Teltador.fetch(Endpoints::getBlackList, awaitSignIn = true)?.
            takeIf { it.allFieldAreNotNull() }?.
            let { field ->
                BlackListTracker(1, field.blacklist.toMutableList().also { it += field.dictionary }.distinct().toList()).also { it.save() }
            }
        }
    }

    suspend fun refreshSettings(teltadorInstance: Teltador = Teltador.instance): Any? {
        return withContext(Dispatchers.Default) {
            // Sends the device's default time zone ID, read at call time.
            Teltador.call(Endpoints::settingsRefresh, teltadorInstance, Request.SettingsRefresh(473, "1.9.28", TimeZone.getDefault().id, "android"), awaitSignIn = true)
        }
    }


    suspend fun teltadorSignIn(serverAuthCode: String): Response.TeltadorToken? {
        return withContext(Dispatchers.Default) {
            // Returns null when the call fails or any field of the token is null.
            Teltador.call(Endpoints::oauthCallback, Teltador.instance, serverAuthCode, awaitSignIn = false)?.takeIf { it.allFieldAreNotNull() }
        }
    }


    companion object {

        private const val TAG = "[UserRepository]"

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls share one instance.
         */
        val instance by lazy { UserRepository() }


    }

}
