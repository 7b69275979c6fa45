/*
 * Keeps the local meeting table in step with the server and exposes it to callers.
 * fetchMeetingBasic downloads the list, and deleteOldAndSaveNew stores it and then removes stale
 * rows. Readers use getAll or the LiveData stream from the DAO. Database calls run on
 * Dispatchers.IO, and the surrounding work runs on Dispatchers.Default.
 */
package com.teltador.app.repository.compose

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.model.compose.Meeting
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.helpers.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The private constructor and lazy instance mean every caller shares one repository.
 */
class MeetingRepository private constructor() {

    companion object {
        private const val TAG = "[MeetingRepository]"

        val instance : MeetingRepository by lazy {
            MeetingRepository()
        }
    }

    /**
     * The DAO is resolved on first use, so the database is not touched until a read or write
     * happens.
     */
    private val mMeetingDao by lazy {
        TeltadorDatabase.instance.meetingDao()
    }

    private suspend fun insertAll(meetings: List<Meeting>) {
        withContext(Dispatchers.IO) {
            try {
                mMeetingDao.insertAll(meetings)
            } catch (e: Throwable) {
                // Failures are logged and swallowed here, so callers such as deleteOldAndSaveNew
                // carry on as if the insert succeeded.
                when (e) {
                    is SQLiteConstraintException ->
                        Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${e.localizedMessage}")

                    is CancellationException ->
                        Logger.warn(TAG, "[:insertAll] CancellationException: ${e.localizedMessage}")

                    else ->
                        Logger.error(TAG, "[:insertAll] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    fun getAllSortedLiveData(): LiveData<List<Meeting>> = liveData(Dispatchers.IO) {
        // emitSource forwards each value the DAO's LiveData produces.
        emitSource(mMeetingDao.getAllSortedLiveData())
    }

    suspend fun getAll(): List<Meeting> {
        return withContext(Dispatchers.IO) {
            // A null from the DAO becomes an empty list, so callers always receive a list.
            mMeetingDao.getAll() ?: emptyList()
        }
    }

    private suspend fun deleteAll(meetings: List<Meeting>) {
        withContext(Dispatchers.IO) {
            mMeetingDao.deleteAll(meetings)
        }
    }

    private suspend fun deleteOldAndSaveNew(meetings: List<Meeting>) {
        // Example: stored types A and B, new types B and C. oldMeetings is [A], B and C are
        // inserted, and then A is deleted.
        withContext(Dispatchers.Default) {
            // Stored meetings whose type is no longer present in the new list
            val oldMeetings = getAll()
                .filter { oldMeeting -> meetings.none {  it.meetingTypeId == oldMeeting.meetingTypeId } }
            insertAll(meetings)
            deleteAll(oldMeetings)
        }
    }

    suspend fun fetchMeetingBasic(): Boolean {
        return withContext(Dispatchers.Default) {
            val response =
                Teltador.fetch(Endpoints::fetchMeetingsBasic, true, Teltador.instance, 3)
                    ?: return@withContext false

            // On any failed check, stored meetings are left untouched and false is returned.
            if (!response.allFieldAreNotNull() || response.meta.status != 200) {
                return@withContext false
            }

            val meetings = Meeting.buildFromPayloads(response.data)
            if (meetings.isEmpty()) {
                return@withContext false
            }

            deleteOldAndSaveNew(meetings)

            return@withContext true
        }
    }

    /**
     * Returns the response data on status 200 with all fields present, and null otherwise. Nothing
     * is stored.
     */
    suspend fun fetchMeetingTemplate(meetingTypeId: String): String? {
        return withContext(Dispatchers.Default) {
            val response =
                Teltador.call(Endpoints::fetchMeetingTemplate, Teltador.instance, meetingTypeId, awaitSignIn = true, retryLeft = 3)

            if (response == null || !response.allFieldAreNotNull() || response.meta.status != 200) {
                return@withContext null
            }

            return@withContext response.data
        }
    }
}
