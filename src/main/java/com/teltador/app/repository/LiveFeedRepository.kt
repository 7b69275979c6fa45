/*
 * Singleton repository that keeps live feed activities in a local DAO and syncs them with the
 * remote API. Fetching pulls a page from the API, builds activities from the payloads and inserts
 * them locally. The observable methods wrap the DAO's LiveData on the IO dispatcher. Marking one
 * activity read updates the local row, then notifies the server. The DAO is resolved lazily on
 * first use.
 */
package com.teltador.app.repository

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.livefeed.LiveFeedActivity
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.LiveFeedActivityDao
import com.teltador.app.helpers.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiveFeedRepository private constructor() {
    private val mLivefeedActivityDao: LiveFeedActivityDao by lazy {
        TeltadorDatabase.instance.liveFeedActivityDao()
    }

    /**
     * Every Throwable is caught and logged, so this call returns normally even when the insert
     * fails. Constraint violations and cancellations are logged as warnings and anything else as
     * an error.
     */
    suspend fun insertAll(activities: List<LiveFeedActivity>) = withContext(Dispatchers.IO) {
        try {
            mLivefeedActivityDao.insertAll(activities)
        } catch(exception: Throwable) {
            if(exception is SQLiteConstraintException) {
                Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${exception.localizedMessage}", exception)
            } else if(exception is CancellationException) {
                Logger.warn(TAG, "[:insertAll] CancellationException: ${exception.localizedMessage}", exception)
            } else {
                Logger.error(TAG, "[:insertAll] Exception: ${exception.localizedMessage}", exception)
            }
        }
    }

    /**
     * emitSource forwards the DAO's LiveData, so observers see changes to the unread state as the
     * table changes.
     */
    fun haveUnreadActivityObservable() = liveData(Dispatchers.IO) { emitSource(mLivefeedActivityDao.haveUnreadActivityObservable()!!) }

    suspend fun markActivityAsRead(activity: LiveFeedActivity) = withContext(Dispatchers.Default) {
        // The local row is updated before the server call, so the read state is already stored if
        // the request doesn't complete.
        mLivefeedActivityDao.markActivityAsRead(activity.activityId)
        putMarkAsReadLivefeedActivity(activity.activityId)
    }

    suspend fun markAllActivitiesAsRead(userEmail: String) = withContext(Dispatchers.IO) {
        mLivefeedActivityDao.markAllActivitiesAsRead(userEmail)
    }

    fun getAllOfUserIdObservable(limit: Int, types: List<LiveFeedActivityType>) = liveData(Dispatchers.IO) {
        // An empty type list means no filter, giving all activities up to limit. Otherwise types
        // map to their strings, e.g. [MEETING, NOTE] becomes ["meeting", "note"].
        if(types.isEmpty()) {
            emitSource(mLivefeedActivityDao.getAllObservable(limit))
        } else {
            emitSource(mLivefeedActivityDao.getAllByTypesObservable(limit, types.map { it.type }))
        }
    }

    // Fetches activities from the API, stores them locally and returns how many were received
    suspend fun fetchLiveFeedActivities(offset: Int, limit: Int, types: List<LiveFeedActivityType>) = withContext(Dispatchers.Default) {
        val response = Teltador.call(Endpoints::fetchLiveFeedActivities, Teltador.instance, offset, limit, types.map { it.type }, awaitSignIn = true)
        // A missing or incomplete response, or a status other than 200, returns 0, the same value
        // as an empty page.
        if(response == null || !response.allFieldAreNotNull() || response.meta.status != 200) return@withContext 0

        val activities = LiveFeedActivity.buildFromPayloads(response.data)
        // The returned count is the number of activities built from the payloads, not the number
        // stored, since insert errors are swallowed.
        if(activities.isNotEmpty()) insertAll(activities)
        return@withContext activities.size
    }

    private suspend fun putMarkAsReadLivefeedActivity(activityId: String) = withContext(Dispatchers.Default) {
        Teltador.call(Endpoints::markAsReadLivefeedActivity, Teltador.instance, activityId, awaitSignIn = true)
    }

    enum class LiveFeedActivityType(val type: String) {
        ASSIGNMENT("assignment"),
        MEETING("meeting"),
        NOTE("note"),
        SEQUENCE("sequence"),
        EMAIL_ASSIGNMENT("emailAssignment"),
        SHARED_LABELS("sharedLabels"),
        TRACKED("tracked")
    }

    enum class LiveFeedActivityEventType(val type: String) {
        ASSIGNEE_UPDATED("assigneeUpdated"),
        STATUS_UPDATED("statusUpdated"),
        SHARED_LABEL_CREATED("sharedLabelCreated"),
        SHARED_LABEL_APPROVAL("sharedLabelApproval")
    }

    companion object {
        /**
         * The private constructor makes this lazily created instance the only way to reach the
         * repository.
         */
        val instance: LiveFeedRepository by lazy { LiveFeedRepository() }
        private const val TAG = "[LiveFeedRepository]"
    }
}
