/*
 * Keeps the locally stored users who share an email thread in step with the server's list. A
 * caller gets LiveData that streams the stored rows for one thread while a background job fetches
 * the server's list, stores it, and deletes stored rows whose email the server no longer returns.
 * All database work runs on the IO dispatcher through one lazily created DAO, and the repository
 * is reached only through the lazy singleton.
 */
package com.teltador.app.repository.conversation

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.sharing.SharedEmailUser
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.helpers.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SharedEmailUserRepository private constructor() {

    private val mSharedEmailUserDao by lazy {
        TeltadorDatabase.instance.sharedEmailUserDao()
    }

    /**
     * The stored rows are attached before the fetch starts, so observers see local data at once;
     * the fetch runs in GlobalScope, so it is not tied to this LiveData's lifetime.
     */
    fun buildSharedEmailUserLiveData(threadId: String): LiveData<List<SharedEmailUser>> = liveData(Dispatchers.IO) {
        emitSource(mSharedEmailUserDao.getOfThreadIdObservable(threadId))
        fetchSharedEmailUsers(threadId)
    }

    /**
     * True when the rows were stored.
     */
    suspend fun insertAll(sharedEmailUsers: List<SharedEmailUser>): Boolean = withContext(Dispatchers.IO) {
        try {
            mSharedEmailUserDao.insertAll(sharedEmailUsers)
            true
        }
        catch (exception: Throwable) {
            // Constraint and cancellation failures are warnings, others errors. Only cancellation is rethrown.
            when (exception) {
                is SQLiteConstraintException -> Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${exception.localizedMessage}", exception)
                is CancellationException     -> {
                    Logger.warn(TAG, "[:insertAll] CancellationException: ${exception.localizedMessage}", exception)
                    // Rethrowing lets cancellation reach the coroutine instead of being reported
                    // as an ordinary failed insert.
                    throw exception
                }
                else                         -> Logger.error(TAG, "[:insertAll] Exception: ${exception.localizedMessage}", exception)
            }
            false
        }
    }

    suspend fun getOfThreadId(threadId: String) = withContext(Dispatchers.IO) {
        // A null result from the DAO becomes an empty list, so callers can iterate without a null
        // check.
        mSharedEmailUserDao.getOfThreadId(threadId) ?: listOf()
    }

    suspend fun deleteAll(sharedEmailUsers: List<SharedEmailUser>) = withContext(Dispatchers.IO) {
        try {
            mSharedEmailUserDao.deleteAll(sharedEmailUsers)
        }
        catch (exception: Throwable) {
            // Failures are only logged, so callers cannot tell whether the rows were removed.
            Logger.error(TAG, "[:deleteAll] Exception: ${exception.localizedMessage}", exception)
        }
    }

    private fun fetchSharedEmailUsers(threadId: String): Job = GlobalScope.launch(Dispatchers.Default) {
        // When the feature is off, stored rows are left untouched.
        if (!Plan.featureEnable(Plan.FeatureName.ASSIGNMENT)) {
            return@launch
        }

        // A null response ends the job and keeps the stored rows.
        val sharedEmailUsersResponse = Teltador.call(Endpoints::getSharedEmailUsers, Teltador.instance, *arrayOf(threadId), awaitSignIn = true, retryLeft = 3) ?: return@launch

        // An incomplete payload or a non-200 code also leaves local data unchanged.
        if (!sharedEmailUsersResponse.allFieldAreNotNull() || sharedEmailUsersResponse.data == null || sharedEmailUsersResponse.meta.code != 200) {
            return@launch
        }

        val newMembers = SharedEmailUser.buildFromPayloads(sharedEmailUsersResponse.data!!, threadId)
        val membersToDelete = mutableListOf<SharedEmailUser>()

        // Locally stored users that the server no longer returns for this thread
        getOfThreadId(threadId).forEach {
            // Users are matched by email only: if a@x and b@x are stored and the server returns
            // just a@x, then b@x is deleted.
            if (newMembers.none { newMember -> newMember.userEmail == it.userEmail }) {
                membersToDelete.add(it)
            }
        }

        // Deletion runs only after a successful insert.
        if (!insertAll(newMembers)) return@launch
        deleteAll(membersToDelete)
    }

    companion object {
        private const val TAG = "[SharedEmailUserRepository]"

        val instance by lazy { SharedEmailUserRepository() }
    }
}
