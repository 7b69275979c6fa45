/*
 * Keeps shared-inbox label counts in the local database and hands them to callers.
 * fetchSharedInboxLabelsCount starts a background job that requests counts for four labels and
 * keeps only the shared-inbox entries. It turns those entries into SharedInboxLabelCount rows and
 * stores them through insertAll. The observable getters return LiveData backed by the DAO, so
 * observers see the rows once they are stored. Database work runs on the IO dispatcher, and the
 * one instance is reached through the companion's lazy property.
 */
package com.teltador.app.repository.labels

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.label.SharedInboxLabelCount
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.helpers.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SharedInboxLabelCountRepository private constructor() {
  /**
   * Resolved on first use, so the database is not touched until a method needs the DAO.
   */
  private val mSharedInboxLabelCountDao by lazy {
    TeltadorDatabase.instance.sharedInboxLabelCountDao()
  }

  suspend fun insertAll(sharedInboxLabelCounts: List<SharedInboxLabelCount>) {
    withContext(Dispatchers.IO) {
      try {
        mSharedInboxLabelCountDao.insertAll(sharedInboxLabelCounts)
      } catch (exception: Throwable) {
        // Constraint violations and cancellations are logged as warnings and anything else as an
        // error; nothing is rethrown here, so a failed insert does not reach the caller.
        if (exception is SQLiteConstraintException) {
          Logger.warn(
            TAG,
            "[:insertAll] SQLiteConstraintException: ${exception.localizedMessage}",
            exception
          )
        } else if (exception is CancellationException) {
          Logger.warn(
            TAG,
            "[:insertAll] CancellationException: ${exception.localizedMessage}",
            exception
          )
        } else {
          Logger.error(
            TAG,
            "[:insertAll] Exception: ${exception.localizedMessage}",
            exception
          )
        }
      }
    }
  }

  /**
   * @return Live data with the list of SharedInboxLabelCount of the corresponding
   * [sharedLabelId]
   */
  fun getBySharedLabelIdObservable(
    sharedLabelId: String?
  ): LiveData<List<SharedInboxLabelCount>> = liveData(Dispatchers.IO) {
    // A null id emits nothing, so the returned LiveData never gets a value.
    sharedLabelId?.let { emitSource(mSharedInboxLabelCountDao.getBySharedLabelIdObservable(it)) }
  }

  /**
   * @return All the shared inbox label count of the corresponding [sharedLabelIds]
   */
  suspend fun getFromSharedLabelIds(
    sharedLabelIds: List<String>
  ): List<SharedInboxLabelCount> =
    withContext(Dispatchers.IO) {
      mSharedInboxLabelCountDao.getFromSharedLabelIds(sharedLabelIds)
    }

  /**
   * @return All [SharedInboxLabelCount] from database
   */
  fun getAllObservable(): LiveData<List<SharedInboxLabelCount>> = liveData(Dispatchers.IO) {
    // emitSource forwards each later DAO update, not just the first list.
    emitSource(mSharedInboxLabelCountDao.getAllObservable())
  }

  /**
   * This calls the API to get the labels count and then [insertAll] the shared inbox
   * payloads into DB
   */
  fun fetchSharedInboxLabelsCount(): Job = GlobalScope.launch(Dispatchers.Default) {
    // Counts are requested for these four Teltador labels only.
    val label = listOf(
      Label.TeltadorLabel.UNASSIGNED.labelName,
      Label.TeltadorLabel.MINE.labelName,
      Label.TeltadorLabel.ASSIGNED.labelName,
      Label.TeltadorLabel.PENDING.labelName
    )
    val response =
      Teltador.call(Endpoints::getLabelsCount, Teltador.instance, label, awaitSignIn = true, retryLeft = 3)
    response?.let {
      // Only a response that passes allFieldAreNotNull and carries status 200 is used; any other
      // response, or a null one, leaves the database unchanged.
      if (it.allFieldAreNotNull() && it.meta.status == 200) {
        // The response can hold other types of entry; only those typed "sharedInbox" are stored.
        val sharedInboxLabelCounts = it.data.filter { data -> data.type == "sharedInbox" }
        val sharedInboxLabelCount =
          SharedInboxLabelCount.buildFromPayloads(sharedInboxLabelCounts)
        // An empty build result skips the database write entirely.
        if (sharedInboxLabelCount.isNotEmpty()) {
          insertAll(sharedInboxLabelCount)
        }
      }
    }
  }

  companion object {
    private const val TAG = "[SharedInboxLabelCountRepository]"
    /**
     * The constructor is private, so this lazily created object is the only instance.
     */
    val instance: SharedInboxLabelCountRepository by lazy { SharedInboxLabelCountRepository() }
  }
}
