/*
 * Reads, inserts and deletes locally stored drafts through the draft DAO on the IO dispatcher, and
 * creates, updates and sends drafts through Google API requests on the Default dispatcher. Each
 * remote call first waits for the sign-in job and needs a credential. It then parses the JSON
 * reply with Gson and returns null on any failure instead of throwing. Sending takes one of three
 * paths: it schedules the draft, hands it to the SMTP tracker path, or posts a drafts/send
 * request. After a successful send it refreshes the resulting thread in a detached coroutine.
 */
package com.teltador.app.repository.compose

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Request
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.gapi.task.CallGoogleApi
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.compose.DraftDao
import com.teltador.app.features.compose.TrackerBuilder
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.thread.ThreadRepository
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so the lazily created companion instance is the only way to reach
 * this repository.
 */
class DraftRepository private constructor() {

    /**
     * The DAO is looked up on first use, so the database instance must be available before any
     * method here touches storage.
     */
    private val mDraftDao: DraftDao by lazy { TeltadorDatabase.instance.draftDao() }

    suspend fun getByDraftId(draftId: String): Draft? {
        return withContext(Dispatchers.IO) {
            mDraftDao.getByDraftId(draftId)
        }
    }

    suspend fun delete(draft: Draft) {
        withContext(Dispatchers.IO) {
            try {
                mDraftDao.delete(draft.userId, draft.uuid)
            } catch (e: Throwable) {
                // Failures are only logged, so callers cannot tell a failed delete from a
                // successful one.
                Logger.error(TAG, "[:delete] Exception: ${e.localizedMessage}", e)
            }
        }
    }

    suspend fun updateDraft(gapi: Gapi, draft: Draft, context: Context): Response.CreateDraftResult? {
        return withContext(Dispatchers.Default) {
            // Only drafts that are already created can be updated; createDraft applies the
            // opposite check. Calling the wrong method returns null, the same value a failed
            // request returns.
            if (!draft.isCreated()) {
                return@withContext null
            }
            val gapiRequest = draft.buildGapiRequest(context)

            withContext(Dispatchers.Default) {
                // If signInJob is null, nothing is awaited and the isCompleted check is false, so
                // the request is never sent and the result is null.
                gapi.signInJob?.join()
                val credentialsVerified = gapi.signInJob?.isCompleted == true && gapi.hasCredential()
                if (!credentialsVerified) {
                    null
                } else {
                    try {
                        val googleApiCall = CallGoogleApi(gapiRequest, gapi)
                        // A non-String reply fails this cast, and like a network or parse error it
                        // is caught below and turned into null.
                        val response = googleApiCall.executeRequest() as String
                        Gson().fromJson(response, Response.CreateDraftResult::class.java)
                    }
                    catch (error: Throwable) {
                        null
                    }
                }
            }
        }
    }

    fun getByUuidObservable(uuid: String): LiveData<Draft?> {
        return liveData(Dispatchers.IO) {
            // Forwards the DAO's observable, so observers keep receiving changes to that row
            // rather than a single snapshot.
            emitSource(mDraftDao.getByUuidObservable(uuid))
        }
    }

    suspend fun getByUuid(uuid: String?): Draft? {
        return withContext(Dispatchers.IO) {
           // A null uuid returns null without querying the DAO.
           mDraftDao.getByUuid(uuid ?: return@withContext null)
        }
    }

    suspend fun createDraft(gapi: Gapi, draft: Draft, context: Context): Response.CreateDraftResult? {
        return withContext(Dispatchers.Default) {
            if (draft.isCreated()) {
                return@withContext null
            }
            val gapiRequest = draft.buildGapiRequest(context)

            withContext(Dispatchers.Default) {
                gapi.signInJob?.join()
                val credentialsVerified = gapi.signInJob?.isCompleted == true && gapi.hasCredential()
                if (!credentialsVerified) {
                    null
                } else {
                    try {
                        val googleApiCall = CallGoogleApi(gapiRequest, gapi)
                        val response = googleApiCall.executeRequest() as String
                        Gson().fromJson(response, Response.CreateDraftResult::class.java)
                    }
                    catch (error: Throwable) {
                        null
                    }
                }
            }
        }
    }

    suspend fun sendDraft(gapi: Gapi, teltadorInstance: Teltador, draft: Draft): Any? {
        return withContext(Dispatchers.Default) {
//            1. update sequence if necessary

            val variableFilledInSequence = draft.variableFilledInSequence
            // The filled-variable value is captured from the draft before the sequence is
            // reloaded. It is reloaded for gapi's user, or the current user when gapi has none,
            // and the captured value is then copied onto the fresh sequence.
            draft.sequence = SequenceRepository.instance.getById(draft.sequenceId, gapi.userId ?: Gapi.currentUserId())
            if (draft.sequence?.variablesFilled != variableFilledInSequence) {
                draft.sequence?.variablesFilled = variableFilledInSequence
            }
            // The branches are checked in order. A schedule time wins over the SMTP tracker, which
            // wins over draftId. The result is Unit when scheduled, whatever sendWithApi returns,
            // the sent draft, or null when there is no draftId or the send fails.
            if (draft.scheduleTime != null) {
                draft.scheduleDraft(teltadorInstance)
                return@withContext Unit
            } else if (draft.trackerBuilder?.getType() == TrackerBuilder.Companion.TrackerType.SMTP.code) {
                return@withContext draft.sendWithApi(teltadorInstance)
            } else if (draft.draftId != null) {
//                2. call draft.send
                val gapiRequest = GapiRequest("POST", "{userId}/drafts/send",
                    body = Request.SendDraftBody(draft.draftId!!),
                    urlParams = mapOf(
                        "userId" to "me",
                        "fields" to "id, threadId",
                        "prettyPrint" to false
                    ))
                // Uses the same sign-in and credential guard as createDraft, but parses the reply
                // as a send result.
                val sendResult = withContext(Dispatchers.Default) {
                    gapi.signInJob?.join()
                    val credentialsVerified = gapi.signInJob?.isCompleted == true && gapi.hasCredential()
                    if (!credentialsVerified) {
                        null
                    } else {
                        try {
                            val googleApiCall = CallGoogleApi(gapiRequest, gapi)
                            val response = googleApiCall.executeRequest() as String
                            Gson().fromJson(response, Response.DraftSendResult::class.java)
                        }
                        catch (error: Throwable) {
                            null
                        }
                    }
                }
                // The draft's sent flag and ids are set before post-processing runs, so that step
                // sees the new thread and message ids. The thread refresh is started but not
                // awaited.
                return@withContext if (sendResult == null) {
                    null
                } else {
                    draft.send = true
                    draft.threadId = sendResult.threadId
                    draft.messageId = sendResult.id
                    draft.startPostProcessing(teltadorInstance)
                    updateThreadOfDraft(draft.threadId, gapi)
                    draft
                }
            }
            null
        }
    }

    /**
     * Runs in GlobalScope, so the refresh outlives the caller's scope. With a null threadId the
     * returned job completes without doing anything.
     */
    fun updateThreadOfDraft(threadId: String?, gapi: Gapi): Job {
        return GlobalScope.launch(Dispatchers.Default) {
            threadId?.let { ThreadRepository.instance.fetchFullThread(it, true, gapi) }
        }
    }

    suspend fun insert(draft: Draft) {
        withContext(Dispatchers.IO) {
            try {
                mDraftDao.insert(draft)
            } catch (e: Throwable) {
                // Constraint violations and cancellations are logged as warnings and other errors
                // as errors; in every case the exception does not reach the caller.
                when (e) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${e.localizedMessage}", e)
                    is CancellationException -> Logger.warn(TAG, "[:insert] CancellationException: ${e.localizedMessage}", e)
                    else -> Logger.error(TAG, "[:insert] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    companion object {
        private const val TAG = "[DraftRepository]"

        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses still create one
         * instance.
         */
        val instance: DraftRepository by lazy {
            DraftRepository()
        }

    }

}
