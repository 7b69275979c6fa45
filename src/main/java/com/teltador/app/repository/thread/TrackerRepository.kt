/*
 * Wraps the tracker DAO so that every database call runs on the IO dispatcher, and pulls trackers
 * from the remote API into that DAO. The repository is a lazily created singleton, and its DAO is
 * resolved lazily from the database instance on first use. In fetchThreadsWithTracker, data flows
 * from the network response through Tracker.buildFromPayloads into insertAll, which logs storage
 * failures instead of rethrowing them.
 */
package com.teltador.app.repository.thread

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.user.Tracker
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.user.TrackerDao
import com.teltador.app.helpers.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrackerRepository private constructor() {

    private val mTrackerDao: TrackerDao by lazy {
        TeltadorDatabase.instance.trackerDao()
    }

    companion object {
        private const val TAG = "[TrackerRepository]"

        val instance by lazy {
            TrackerRepository()
        }
    }

    /**
     * Insert list of trackers.
     */
    suspend fun insertAll(trackers: List<Tracker>) = withContext(Dispatchers.IO) {
        // Failures are logged and not rethrown, so callers such as fetchThreadsWithTracker get no
        // error back. Constraint violations and cancellation are logged as warnings, and anything
        // else as an error.
        try {
            mTrackerDao.insertAll(trackers)
        } catch (throwable: Throwable) {
            when (throwable) {
                is SQLiteConstraintException -> Logger.warn(
                    TAG,
                    "[:insertAll] SQLiteConstraintException: ${throwable.localizedMessage}",
                    throwable
                )
                is CancellationException -> Logger.warn(
                    TAG,
                    "[:insertAll] CancellationException: ${throwable.localizedMessage}",
                    throwable
                )
                else -> {
                    Logger.error(
                        TAG,
                        "[:insertAll] Exception: ${throwable.localizedMessage}",
                        throwable
                    )
                }
            }
        }
    }

    /**
     * emitSource forwards every value that the DAO's LiveData emits to observers of the returned
     * LiveData.
     */
    fun getAll(): LiveData<List<Tracker>> = liveData(Dispatchers.IO) { emitSource(mTrackerDao.getAll()) }

    /**
     * Get opens count for this threadId.
     */
    suspend fun getOpensCountForThreadId(threadId: String) = withContext(Dispatchers.IO) {
        mTrackerDao.getOpensCountForThreadId(threadId)
    }

    suspend fun getAllNotObservable() = withContext(Dispatchers.IO) {
        mTrackerDao.getAllNotObservable()
    }

    suspend fun getAllSortedByTimestampLimitedNotObservable(limit: Int, offset: Int) = withContext(Dispatchers.IO) {
        mTrackerDao.getAllSortedByTimestampLimited(limit, offset)
    }

    /**
     * Get all trackers count.
     */
    suspend fun getTrackerCount() = withContext(Dispatchers.IO) {
        mTrackerDao.getTrackerCount()
    }

    /**
     * Return `true` if [threadId] have tracker. Otherwise return `false`.
     */
    suspend fun threadIdHaveTracker(threadId: String): Boolean = withContext(Dispatchers.IO) {
        // The DAO count may be null, and null and zero both mean no tracker. For example, a count
        // of 2 yields true.
        val trackOccurrence = mTrackerDao.countTrackByThreadId(threadId)
        trackOccurrence != null && trackOccurrence > 0
    }

    /**
     * Fetch all trackers if receipts is activated.
     */
    suspend fun fetchThreadsWithTracker(settings: Settings) = withContext(Dispatchers.Default) {
        // Both gates return early without a network call. The plan must enable tracking
        // statistics, and the receipts flag must be exactly true, so a null receipts setting
        // counts as off.
        if (!Plan.featureEnable(Plan.FeatureName.TRACKING_STATISTICS)) return@withContext
        if (settings.firebaseSettings.receipts?.enabled?.value != true) return@withContext

        val teltador = Teltador.instance

        val response = Teltador.fetch(Endpoints::getAllTrackers, true, teltador, 3)

        // Only a response whose fields are all non-null is used, and an empty tracker list skips
        // the insert.
        if (response?.allFieldAreNotNull() == true) {
            val trackers = Tracker.buildFromPayloads(response.data)
            if (trackers.isNotEmpty()) insertAll(trackers)
        }
    }

}
