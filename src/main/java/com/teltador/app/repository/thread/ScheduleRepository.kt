/*
 * Caches the user's scheduled threads in the local database and fills that cache from the server.
 * fetchDraftsScheduled fetches the schedule list in a background coroutine, builds one Schedule
 * per entry from the current user id and its thread id, and passes the list to insertAll.
 * insertAll writes on the IO dispatcher and logs failures instead of rethrowing them. Reads go
 * straight to the DAO, as LiveData for the full list or as suspend calls for paging and counting.
 */
package com.teltador.app.repository.thread

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.user.Schedule
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.ScheduleDao
import com.teltador.app.helpers.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScheduleRepository private constructor() {

    companion object {

        private const val TAG = "[ScheduleRepository]"

        /**
         * lazy builds the single instance on the first getInstance call, and its default mode is
         * synchronized, so every thread gets the same repository.
         */
        private val mInstance: ScheduleRepository by lazy {
            ScheduleRepository()
        }

        fun getInstance(): ScheduleRepository = mInstance
    }

    /**
     * The DAO is looked up on first use, not when the repository is constructed.
     */
    private val mScheduleDao: ScheduleDao by lazy {
        TeltadorDatabase.instance.scheduleDao()
    }

    /**
     * Runs on GlobalScope, so it is tied to no lifecycle; the returned Job is the caller's only
     * handle for waiting on it or cancelling it.
     */
    fun insertAll(schedules: List<Schedule>): Job = GlobalScope.launch(Dispatchers.IO) {
        try {
            mScheduleDao.insertAll(schedules)
        } catch (throwable: Throwable) {
            // Constraint and cancellation errors are logged as warnings and anything else as an
            // error; nothing is rethrown, so the Job completes normally even when the insert
            // fails.
            when (throwable) {
                is SQLiteConstraintException -> Logger.warn(
                    tag = TAG,
                    message = "[:insertAll] SQLiteConstraintException: ${throwable.localizedMessage}",
                    throwable = throwable
                )
                is CancellationException -> Logger.warn(
                    tag = TAG,
                    message = "[:insertAll] CancellationException: ${throwable.localizedMessage}",
                    throwable = throwable
                )
                else -> Logger.error(
                    tag = TAG,
                    message = "[:insertAll] Exception: ${throwable.localizedMessage}",
                    throwable = throwable
                )
            }
        }
    }

    /**
     * emitSource forwards the DAO's LiveData, so observers keep receiving later table changes, not
     * a single snapshot.
     */
    fun getAll(): LiveData<List<Schedule>> =
        liveData(Dispatchers.IO) { emitSource(mScheduleDao.getAll()) }

    suspend fun getAllLimited(limit: Int, offset: Int): List<Schedule> =
        withContext(Dispatchers.IO) {
            mScheduleDao.getAllLimited(limit, offset)
        }

    suspend fun getScheduleCount(): Int =
        withContext(Dispatchers.IO) {
            mScheduleDao.getScheduleCount();
        }

    fun fetchDraftsScheduled(): Job = GlobalScope.launch(Dispatchers.Default) {
        val listSchedule = Teltador.fetch(
            Endpoints::getAllSchedule,
            true,
            Teltador.instance,
            3
        )

        if (listSchedule != null) {
            val userId = Gapi.instance.getUserId()

            // Nothing is written unless every response field is non-null and a user id is
            // available.
            if (listSchedule.allFieldAreNotNull() && userId != null) {
                // The map keys are ignored; each Schedule is built only from the user id and the
                // entry's threadId.
                val schedules = listSchedule.data.map { (_, value) ->
                    Schedule(userId, value.threadId)
                }

                if (schedules.isNotEmpty()) {
                    insertAll(schedules)
                }
            }
        }
    }
}
