/*
 * Stores and syncs ticket activity records for a conversation thread through a lazily obtained DAO
 * on the shared database. Writes run on the IO dispatcher and log failures instead of throwing,
 * while reads are exposed as LiveData that forwards the DAO's observable queries.
 * buildTicketActivityLiveData first attaches observers to the stored rows, then
 * fetchTicketActivity pulls up to 99 server activities, inserts them and deletes stale local rows,
 * so observers refresh from the database. createTicketActivity records a local status change
 * attributed to the current user.
 */
package com.teltador.app.repository.conversation

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.sharing.TicketActivity
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.sharing.TicketActivityDao
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.CurrentUserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class TicketActivityRepository private constructor() {

    /**
     * Lazy, so the database is first reached when a method needs the DAO.
     */
    private val mTicketActivityDao: TicketActivityDao by lazy {
        TeltadorDatabase.instance.ticketActivityDao()
    }

    suspend fun insert(ticketActivity: TicketActivity) {
        withContext(Dispatchers.IO) {
            try {
                mTicketActivityDao.insert(ticketActivity)
            } catch (exception: Throwable) {
                // Every throwable is logged and swallowed, so callers continue as if the insert
                // succeeded; constraint and cancellation failures are logged as warnings, all
                // others as errors.
                when (exception) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${exception.localizedMessage}", exception)
                    is CancellationException -> Logger.warn(TAG, "[:insert] CancellationException: ${exception.localizedMessage}", exception)
                    else -> Logger.error(TAG, "[:insert] Exception: ${exception.localizedMessage}", exception)
                }
            }
        }
    }

    /**
     * Same swallow-and-log handling as insert, applied to the whole list in one DAO call.
     */
    suspend fun insertAll(ticketActivities: List<TicketActivity>) {
        withContext(Dispatchers.IO) {
            try {
                mTicketActivityDao.insertAll(ticketActivities)
            } catch (exception: Throwable) {
                when (exception) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${exception.localizedMessage}", exception)
                    is CancellationException -> Logger.warn(TAG, "[:insertAll] CancellationException: ${exception.localizedMessage}", exception)
                    else -> Logger.error(TAG, "[:insertAll] Exception: ${exception.localizedMessage}", exception)
                }
            }
        }
    }

    suspend fun deleteAll(ticketActivities: List<TicketActivity>) {
        withContext(Dispatchers.IO) {
            try {
                mTicketActivityDao.deleteAll(ticketActivities)
            } catch (exception: Throwable) {
                // Any failure here is logged as an error and not rethrown.
                Logger.error(TAG, "[:deleteAll] Exception: ${exception.localizedMessage}", exception)
            }
        }
    }

    /**
     * Unlike the writes, this has no try block, so DAO exceptions reach the caller.
     */
    suspend fun getAll(threadId: String): List<TicketActivity>? = withContext(Dispatchers.IO) {
        mTicketActivityDao.getAll(threadId)
    }

    fun getLastStatusTicketActivityLiveData(threadId: String): LiveData<TicketActivity?> = liveData(context = Dispatchers.IO) {
        emitSource(mTicketActivityDao.getLastStatusTicketActivityObservable(threadId))
    }

    fun lastTicketActivityLiveData(threadId: String): LiveData<TicketActivity?> = liveData(context = Dispatchers.IO) {
        emitSource(mTicketActivityDao.getLastObservable(threadId))
    }

    /**
     * Observers get the stored rows at once, before the network fetch starts.
     */
    fun buildTicketActivityLiveData(threadId: String): LiveData<List<TicketActivity>> = liveData(context = Dispatchers.IO) {
        emitSource(mTicketActivityDao.getAllObservable(threadId))
        // The fetch only writes to the database; the source attached above then emits the updated
        // list.
        fetchTicketActivity(threadId)
    }

    suspend fun fetchTicketActivity(threadId: String, limit: Int = 99) {
        withContext(Dispatchers.Default) {
            // Returns early on a null result; the call waits for sign-in and has three retries.
            val activityResult = Teltador.call(
                    Endpoints::getActivity,
                    Teltador.instance,
                    *arrayOf(threadId, limit),
                    awaitSignIn = true,
                    retryLeft = 3) ?: return@withContext

            val currentUserId = Gapi.instance.getUserId()
            // Any failed check, including an empty data list, leaves local rows untouched.
            if (!activityResult.allFieldAreNotNull() || activityResult.meta.status != 200 || activityResult.data.isEmpty() || currentUserId == null) {
                return@withContext
            }

            val fetchedActivities = TicketActivity.buildFromPayloads(threadId, currentUserId, activityResult.data)
            // Local activities missing from the server are only removed when the default limit was fetched
            // (matched on the key Room deletes by, so a local copy of a fetched activity is replaced, not deleted)
            val deletables = getAll(threadId)?.filter { fetchedActivities.none { r -> r.userId == it.userId && r.type == it.type && r.created == it.created } && limit == 99 } ?: emptyList()
            insertAll(fetchedActivities)
            // Deletables exclude every fetched key, so this delete cannot remove rows just
            // inserted.
            deleteAll(deletables)
        }
    }

    suspend fun createTicketActivity(threadId: String, status: ThreadAssignment.TicketStatus) {
        withContext(Dispatchers.Default) {
            // Exhaustive mapping, so a new TicketStatus value fails compilation until it is mapped
            // here.
            val activityType = when (status) {
                ThreadAssignment.TicketStatus.OPEN -> TicketActivity.TicketActivityTypes.OPENED
                ThreadAssignment.TicketStatus.PENDING -> TicketActivity.TicketActivityTypes.PENDING
                ThreadAssignment.TicketStatus.CLOSED -> TicketActivity.TicketActivityTypes.CLOSED
            }

            // Without a current user, no activity is recorded.
            val me = CurrentUserRepository.instance.getCurrentUser()?.user ?: return@withContext
            val newTicketActivity = TicketActivity.buildFrom(threadId, activityType.id, me)
            insert(newTicketActivity)
        }
    }

    companion object {
        private const val TAG: String = "[TicketActivityRepository]"

        /**
         * The constructor is private, so this lazy instance is the only way to obtain the
         * repository.
         */
        val instance: TicketActivityRepository by lazy { TicketActivityRepository() }
    }
}
