package com.teltador.app.repository.labels

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.model.label.Label
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.labels.LabelDao
import com.teltador.app.helpers.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LabelRepository internal constructor() {

    companion object {
        private const val TAG = "[LabelRepository]"

        val instance by lazy(LabelRepositoryProvider)

        // List of labels where we don't show the counter
        internal val hideCounterForLabelId = listOf(
            Label.LabelSystem.SENT.id
        )

        internal val hideCounterForLabelName = listOf(
            Label.TeltadorLabel.CLOSED.labelName, Label.TeltadorLabel.SHARED.labelName
        )

        // List of labels where the counter is threads
        internal val counterIsThreadsForLabelId = listOf(
            Label.LabelSystem.DRAFT.id
        )

        internal val counterIsThreadsForLabelName = listOf(
            Label.TeltadorLabel.UNASSIGNED.labelName, Label.TeltadorLabel.MINE.labelName,
            Label.TeltadorLabel.ASSIGNED.labelName, Label.TeltadorLabel.PENDING.labelName
        )
    }

    internal val mLabelDao: LabelDao by lazy { TeltadorDatabase.instance.labelDao() }      // Dao

    // Insert/update a list of labels
    // By default, it will do insert/update for the current user ID
    suspend fun insertOrUpdateAll(labels: List<Label>, userId: String? = Gapi.currentUserId()) {
        withContext(Dispatchers.Default) {
            insertOrUpdateAllWork(labels, userId)
        }
    }

    // Direct insert a label into the client
    suspend fun insert(label: Label) {
        withContext(Dispatchers.IO) {
            try {
                mLabelDao.insert(label)
            } catch(e: Throwable) {
                when(e) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${e.localizedMessage}", e)
                    is CancellationException -> Logger.warn(TAG, "[:insert] CancellationException: ${e.localizedMessage}", e)
                    else -> Logger.error(TAG, "[:insert] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    fun getAllObservable(): LiveData<List<Label>> {
        return liveData(context = Dispatchers.IO) {
            emitSource(source = mLabelDao.getAllObservable())
        }
    }

    suspend fun getAll(userId: String? = null): List<Label>? {
        return withContext(Dispatchers.IO) {
            return@withContext (userId ?: Gapi.currentUserId())?.let { mLabelDao.getAllOfUser(it) }
        }
    }

    suspend fun getAllLabelIds(): List<String> {
        return withContext(Dispatchers.IO) {
            return@withContext mLabelDao.getAllLabelIds()
        }
    }

    suspend fun getByLabelId(labelId: String): Label? {
        return withContext(Dispatchers.IO) {
            return@withContext mLabelDao.getByLabelId(labelId)
        }
    }

    suspend fun getByLabelIds(labelIds: List<String>): List<Label> {
        return withContext(Dispatchers.IO) {
            return@withContext mLabelDao.getByLabelIds(labelIds)
        }
    }

    suspend fun getBySharedLabelId(sharedLabelId: String): Label? {
        return withContext(Dispatchers.IO) {
            return@withContext mLabelDao.getBySharedLabelId(sharedLabelId)
        }
    }

    fun getAllSharedLabelsObservable(): LiveData<List<Label>> {
        return liveData(context = Dispatchers.IO) {
            emitSource(source = mLabelDao.getAllSharedLabelsObservable())
        }
    }

    suspend fun getLabelFromName(labelName: String): Label? {
        return withContext(Dispatchers.IO) {
            return@withContext mLabelDao.getByLabelName(labelName)
        }
    }

    suspend fun toggleIsExpandedOf(label: Label) {
        withContext(Dispatchers.IO) {
            toggleIsExpanded(label, this@LabelRepository)
        }
    }

    suspend fun deleteLabels(labels: List<Label>) {
        withContext(Dispatchers.Default) {
            try {
                mLabelDao.deleteLabels(labels)
            } catch(e: Throwable) {
                Logger.error(TAG, "[:deleteLabels] Exception: ${e.localizedMessage}", e)
            }
        }
    }

    suspend fun deleteLabelId(labelId: String) {
        withContext(Dispatchers.IO) {
            mLabelDao.deleteLabelId(labelId)
        }
    }

    fun fetchLabels() = GlobalScope.launch(Dispatchers.Default) {
        val urlMapping = mapOf("userId" to "me", "prettyPrint" to false)
        val payload = GapiRequest("GET",
            "{userId}/labels",
            null,
            urlMapping)

        val response = Gapi.callGapi<Response.LabelList>(payload) ?: return@launch

        val list = mutableListOf<Label?>()
        response.labels.forEach { item ->
            val label = Label.buildFromPayload(item)
            list.add(label)
        }

        // Add custom labels
        val allMail = Label.buildFromPayload(Response.Label("ALL_MAIL", "", "custom", null))
        val schedule = Label.buildFromPayload(Response.Label("SCHEDULE", "", "custom", null))
        val tracked = Label.buildFromPayload(Response.Label("TRACKED", "", "custom", null))
        list.addAll(listOf(allMail, schedule, tracked))

        // Extract not existing labels
        val nonNullList = list.filterNotNull()
        val notExistingLabel = getAll()?.filter { label ->
            nonNullList.none { newLabel -> newLabel.labelId == label.labelId }
        } ?: emptyList()

        // Fetch unread count for the given labels
        fetchUnreadCount(nonNullList)

        // Fetch shared labels
        fetchSharedLabels(nonNullList)

        // Fetch shared inbox count
        SharedInboxLabelCountRepository.instance.fetchSharedInboxLabelsCount()

        // Insert the new/update labels into the client
        insertOrUpdateAll(nonNullList)

        // Delete the not existing labels (on server) from the client
        deleteLabels(notExistingLabel)
    }

    // Fetch all unread count for the given labels
    private suspend fun fetchUnreadCount(labels: List<Label>) {
        withContext(Dispatchers.Default) {
            fetchUnreadCountWork(labels)
        }
    }

    // Create a label
    suspend fun createLabel(labelName: String, canBeEnqueued: Boolean = true, gapiInstance: Gapi = Gapi.instance): Label? {
        return withContext(Dispatchers.Default) {
            createAndInsertLabel(gapiInstance, labelName, canBeEnqueued)
        }
    }

    // Fetch shared labels for a given list of labels
    private suspend fun fetchSharedLabels(labels: List<Label>) {
        withContext(Dispatchers.Default) {
            fetchSharedLabelsWork(labels)
        }
    }

    // Fetch and update shared labels in the client
    suspend fun fetchAndUpdateSharedLabels() {
        withContext(Dispatchers.Default) {
            val labels = mLabelDao.getAll() ?: emptyList()
            if (labels.isEmpty()) return@withContext

            // Fetch Shared labels
            fetchSharedLabels(labels)

            // Update with new updated shared labels
            mLabelDao.updateAll(labels)
        }
    }
}
