/*
 * Keeps the local store of sequences in step with the server and serves them to the app. Reads go
 * to the DAO on the IO dispatcher. Writes log any exception and do not rethrow it.
 * fetchSequenceList downloads the list, then removeOldAndSaveNew upserts it and prunes stale rows.
 * fetchFullSequence returns the email of the first action, with the response's variables set on
 * it. The single instance comes from the companion's lazy property.
 */
package com.teltador.app.repository.compose

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.compose.Sequence
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.compose.SequenceDao
import com.teltador.app.helpers.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class SequenceRepository private constructor() {

    /**
     * The DAO is looked up on first use, so the database instance is touched only when a method
     * first needs it.
     */
    private val mSequenceDao: SequenceDao by lazy {
        TeltadorDatabase.instance.sequenceDao()
    }

    /**
     * The liveData builder forwards the DAO's LiveData through emitSource, so observers receive
     * whatever that source emits.
     */
    fun getAllObservable(): LiveData<List<Sequence>> = liveData(Dispatchers.IO) {
        emitSource(mSequenceDao.getAllObservable())
    }

    suspend fun getAll(): List<Sequence>? = withContext(Dispatchers.IO) {
        mSequenceDao.getAll()
    }

    suspend fun getById(
        sequenceId: String?,
        userId: String? = Gapi.currentUserId(),
    ): Sequence? = withContext(Dispatchers.IO) {
        // No query runs when either id is null, and null is returned. userId defaults to
        // Gapi.currentUserId() at each call.
        if (sequenceId != null && userId != null) mSequenceDao
            .getById(sequenceId, userId) else null
    }

    suspend fun insertAll(sequences: List<Sequence>) = withContext(Dispatchers.IO) {
        // Errors are logged, not rethrown, so callers such as removeOldAndSaveNew go on after a
        // failed insert. Constraint and cancellation errors log at warn level, and all others at
        // error level.
        try {
            mSequenceDao.insertAll(sequences)
        } catch (error: Throwable) {
            when (error) {
                is SQLiteConstraintException -> {
                    Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: " +
                            error.localizedMessage, error)
                }
                is CancellationException -> {
                    Logger.warn(TAG, "[:insertAll] CancellationException: " +
                            error.localizedMessage, error)
                }
                else -> {
                    Logger.error(TAG, "[:insertAll] Exception: " +
                            error.localizedMessage, error)
                }
            }
        }
    }

    suspend fun insert(sequence: Sequence) = withContext(Dispatchers.IO) {
        try {
            mSequenceDao.insert(sequence)
        } catch (error: Throwable) {
            when (error) {
                is SQLiteConstraintException -> {
                    Logger.warn(TAG, "[:insert] SQLiteConstraintException: " +
                            error.localizedMessage, error)
                }
                is CancellationException -> {
                    Logger.warn(TAG, "[:insert] CancellationException: " +
                            error.localizedMessage, error)
                }
                else -> {
                    Logger.error(TAG, "[:insert] Exception: " +
                            error.localizedMessage, error)
                }
            }
        }
    }

    suspend fun deleteAll(sequences: List<Sequence>) = withContext(Dispatchers.IO) {
        try {
            mSequenceDao.deleteAll(sequences)
        } catch (error: Throwable) {
            Logger.error(TAG, "[:deleteAll] Exception: " +
                    error.localizedMessage, error)
        }
    }

    // Stored sequences missing from the new list are deleted after the new ones are saved.
    suspend fun removeOldAndSaveNew(list: List<Sequence>) = withContext(Dispatchers.Default) {
        // Rows are matched by sequenceId. For example, stored A,B,C and new list B,D give old =
        // A,C. B and D are then written and A and C deleted. If getAll returns null, nothing is
        // deleted.
        val oldSequences = getAll()?.filter { old -> (list.find { it.sequenceId == old.sequenceId } == null) }
            ?: emptyList()
        insertAll(list)
        // insertAll swallows its own errors, so this deletion still runs after a failed insert.
        deleteAll(oldSequences)
    }

    suspend fun fetchSequenceList() = withContext(Dispatchers.Default) {
        val response = Teltador.fetch(Endpoints::fetchSequenceList,
            teltadorInstance = Teltador.instance)

        // The result is true only when the response is present, every field is set, the status is
        // 200 and the built list is non-empty. An empty list returns false and leaves stored
        // sequences unchanged.
        if (response != null && response.allFieldAreNotNull()
            && response.meta.status == 200) {
            val list = Sequence.buildFromPayloads(response.data)
            
            if (list.isNotEmpty()) {
                removeOldAndSaveNew(list)
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    suspend fun fetchFullSequence(sequenceId: String) = withContext(Dispatchers.Default) {
        val response = Teltador.call(Endpoints::fetchFullSequence,
            Teltador.instance, sequenceId, awaitSignIn = true)

        if (response != null && response.allFieldAreNotNull()
            && response.meta.status == 200) {
            // The first action flagged firstAction supplies the email, which gets the response
            // variables. The result is null when no such action or email exists.
            response.data.sequenceActions
                .find { it.firstAction }?.email?.apply {
                    variables = response.data.variables
                }
        } else {
            null
        }
    }

    companion object {
        private const val TAG = "[SequenceRepository]"

        /**
         * The constructor is private, so this lazily created object is the only instance.
         */
        val instance: SequenceRepository by lazy { SequenceRepository() }
    }
}
