/*
 * Uploads a locally stored draft through a Gapi instance from a background WorkManager job, either
 * in one request or as a resumable upload split across chained DraftChunkUploadWorker jobs.
 * Callers get a request from buildWorkRequest, which packs the draft UUID and the send flag into
 * input data and adds a shared tag and a per-draft tag, so cancelAll and cancelById can find the
 * work later. doWork loads the draft, marks its state, picks a path, then saves the returned IDs,
 * refreshes the thread when the draft is not being sent, and drops the draft's old thread ID if it
 * changed. On the resumable path, initResumable gets an upload ID from a response header, and
 * uploadChunk enqueues one chunk job at a time, polls its state, and calls itself with each
 * returned offset until a job returns the final result.
 */
package com.teltador.app.worker.draft

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.features.compose.ResumableRequest
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.compose.DraftRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.activity.BaseActivity
import com.google.gson.Gson
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * [draftUuid]: ID of draft.
 * [willBeSent]: whether the draft will be sent after the upload. When false, the thread of the
 * draft is updated once the upload is done.
 *
 */
class DraftUploadWorker constructor(
        context: Context,
        workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * Input-data keys and tags shared by request building, cancellation and doWork.
     */
    companion object {
        private const val TAG = "[DraftUploadWorker]"

        /**
         * These keys must match between buildWorkRequest, which writes them, and doWork, which
         * reads them back with getString and getBoolean.
         */
        private const val KEY_DRAFT_UUID = "key_draft_uuid"
        private const val KEY_DRAFT_WILL_BE_SENT = "key_draft_will_be_sent"

        /**
         * Added to every request this class builds, so cancelAll reaches every draft upload at
         * once.
         */
        const val WORKER_TAG = "draft_upload_worker"

        fun getWorkerTagFromDraft(draft: Draft): String {
            return getWorkerTagFromDraftUuid(draft.uuid)
        }

        /**
         * For uuid "abc" this gives "draft_upload_worker-abc". The tag is unique per draft, so
         * cancelById stops only that draft's work.
         */
        fun getWorkerTagFromDraftUuid(uuid: String): String {
            return "${WORKER_TAG}-${uuid}"
        }

        /**
         * The work waits for a connected network and first runs after a 3 s delay. Retries back
         * off exponentially, starting from 1 minute. With the default false, doWork refreshes the
         * draft's thread after the upload.
         */
        fun buildWorkRequest(draft: Draft, willBeSentAfter: Boolean = false): OneTimeWorkRequest {

            val data = Data.Builder().run {
                put(KEY_DRAFT_UUID, draft.uuid)
                put(KEY_DRAFT_WILL_BE_SENT, willBeSentAfter)
                build()
            }

            return OneTimeWorkRequestBuilder<DraftUploadWorker>()
                    .setConstraints(Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                    .setInitialDelay(3000, TimeUnit.MILLISECONDS)
                    .setInputData(data)
                    .addTag(WORKER_TAG)
                    .addTag(getWorkerTagFromDraft(draft))
                    .build()
        }

        /**
         * Cancels by the shared tag, so every queued or running upload from this class is stopped.
         */
        fun cancelAll(applicationContext: Context) {
            WorkManager.getInstance(applicationContext).cancelAllWorkByTag(WORKER_TAG)
        }

        fun cancelById(applicationContext: Context, draftUuid: String) {
            // Cancels the draft's chunk jobs first, then its tagged upload work.
            DraftChunkUploadWorker.cancelById(applicationContext, draftUuid)
            WorkManager.getInstance(applicationContext)
                    .cancelAllWorkByTag(getWorkerTagFromDraftUuid(draftUuid))
        }
    }

    /**
     * Runs on the Default dispatcher. Every throwable is caught and turned into failure, so no
     * exception reaches WorkManager from here.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        try {
            // Called before any repository or Gapi access below.
            BaseActivity.initializeApp(applicationContext)
            // Starts as failure. Only the retry branch or the final success changes it.
            var result: Result = Result.failure()

            val draftUuid = inputData.getString(KEY_DRAFT_UUID)
            val willBeSent = inputData.getBoolean(KEY_DRAFT_WILL_BE_SENT, false)
            val draftRepo = DraftRepository.instance
            val draft = draftRepo.getByUuid(draftUuid)

            // A missing UUID or an unknown draft ends the work as failure, with no retry.
            if (draftUuid == null || draft == null) {
                return@withContext result
            }

            // Captured before saveIdsAfterUpdate so it can be compared with draft.threadId once
            // the IDs are saved.
            val previousThreadId = draft.threadId
            // The state set here reflects which flow follows: sending or only updating.
            if (willBeSent)
                draft.setSendingState(applicationContext)
            else
                draft.setUpdatingState(applicationContext)

            val gapi = Gapi.startInstanceFor(draft.userId, applicationContext)
            // Without an API instance the work fails and is not retried.
            if (gapi == null)
                return@withContext result

            // shouldUseStream picks the chunked resumable path. Otherwise a single create or
            // update call is made.
            val results =
                    if (draft.shouldUseStream()) executeResumable(gapi, draftUuid)
                    else executeNormal(gapi, draft)

            // A null result means the upload failed. runAttemptCount starts at 0, so attempts 0, 1
            // and 2 return retry, and attempt 3 returns failure, for four runs at most.
            if (results == null) {
                if (runAttemptCount < 3)
                    result = Result.retry()
                return@withContext result
            }

            draft.saveIdsAfterUpdate(results)
            // Only when the draft stays a draft is its thread refreshed, using the thread ID of
            // the returned message.
            if (!willBeSent)
                draftRepo.updateThreadOfDraft(results.message.threadId, gapi)

            /// The current thread ID is different from the one result draft have.
            if (previousThreadId != null && previousThreadId != draft.threadId) {
                // The draft now belongs to a different thread, so the old thread ID is removed
                // from the local thread store.
                ThreadRepository.instance.deleteThreadIds(listOf(previousThreadId))
            }

            result = Result.success()

            return@withContext result
        } catch (e: Throwable) {
            // Cancellation is logged as a warning and other errors as errors. Both end as failure
            // without a retry.
            if (e is CancellationException) {
                Logger.warn(TAG, "[:doWork] Exception: ${e.localizedMessage}", e)
            } else {
                Logger.error(TAG, "[:doWork] Exception: ${e.localizedMessage}", e)
            }
            return@withContext Result.failure()
        }
    }

    /**
     * isCreated decides between updating an existing remote draft and creating a new one. The
     * repository's result, possibly null, is passed through to doWork.
     */
    private suspend fun executeNormal(
            instance: Gapi,
            draft: Draft
    ): Response.CreateDraftResult? =
            withContext(Dispatchers.Default) {
                val repository = DraftRepository.instance
                if (draft.isCreated()) {
                    repository.updateDraft(instance, draft, applicationContext)
                } else {
                    repository.createDraft(instance, draft, applicationContext)
                }
            }

    /**
     * Only the first chunk is requested here, at offset 0. Later chunks are chained inside
     * uploadChunk. An empty or missing upload ID counts as failure.
     */
    private suspend fun executeResumable(
            instance: Gapi,
            draftUuid: String
    ): Response.CreateDraftResult? =
            withContext(Dispatchers.Default) {
                val uploadId = initResumable(instance, draftUuid)
                if (uploadId.isNullOrEmpty()) {
                    return@withContext null
                }
                uploadChunk(uploadId, 0, draftUuid)
            }

    private suspend fun initResumable(instance: Gapi, draftUuid: String): String? =
            withContext(Dispatchers.Default) {
                // The draft is loaded again by UUID rather than taken from doWork.
                val draft = DraftRepository.instance.getByUuid(draftUuid)
                try {
                    val userId = draft?.userId
                    if (draft == null || userId == null) {
                        return@withContext null
                    }
                    val request = draft.buildGapiRequest(applicationContext)
                    // Wraps the draft's request. The initiating call runs on the IO dispatcher
                    // because executeUnparsed does blocking network work.
                    val executeResumableUpload = ResumableRequest(instance, request)
                    val result = withContext(Dispatchers.IO) {
                        executeResumableUpload
                                .buildGapiRequest()
                                ?.executeUnparsed()
                    } ?: return@withContext null
                    // The upload ID comes from the X-GUploader-UploadID response header. A missing
                    // header gives null, which executeResumable treats as failure.
                    return@withContext result.headers
                            ?.getFirstHeaderStringValue("X-GUploader-UploadID")
                } catch (e: IOException) {
                    Logger.warn(
                            TAG,
                            "[:initResumable] IOException: ${e.localizedMessage}",
                            e
                    )
                    null
                } catch (e: CancellationException) {
                    Logger.warn(
                            TAG,
                            "[:initResumable] CancellationException: ${e.localizedMessage}"
                    )
                    null
                } catch (e: Throwable) {
                    Logger.error(TAG, "[:initResumable] ${e.localizedMessage}", e)
                    null
                }
            }

    /**
     * Uploads one chunk from offset, then calls itself for the next offset until a chunk job
     * returns the final response.
     */
    private suspend fun uploadChunk(
            uploadId: String,
            offset: Int,
            uuid: String
    ): Response.CreateDraftResult? =
            withContext(Dispatchers.Default) {
                // Set by the listener when a chunk job reports the next offset, and read after the
                // suspension ends.
                var newChunkOffset: Int? = null
                // Bridges WorkManager's callback-based state into a suspending result.
                val result: Response.CreateDraftResult? =
                        suspendCancellableCoroutine { continuation ->
                            GlobalScope.launch(Dispatchers.Default) {
                                val workRequest =
                                        DraftChunkUploadWorker.buildWorkRequest(
                                                uploadId,
                                                offset,
                                                uuid
                                        )
                                val workManager = WorkManager.getInstance(applicationContext)
                                workManager.enqueue(workRequest)
                                // Only the future's listener hook is used. State is re-queried on
                                // every tick.
                                val workInfo =
                                        workManager.getWorkInfoById(workRequest.id)
                                // Polls until the chunk work is finished, then stops so the
                                // continuation is resumed once.
                                val poller = Executors.newScheduledThreadPool(1)
                                // If the waiting coroutine is cancelled, the poller stops, so the
                                // listener no longer runs.
                                continuation.invokeOnCancellation { poller.shutdown() }
                                workInfo.addListener(
                                        Runnable {
                                            // get blocks the poller thread until the current
                                            // WorkInfo is available.
                                            val workStatus =
                                                    workManager
                                                            .getWorkInfoById(workRequest.id)
                                                            .get()
                                            when (workStatus.state) {
                                                WorkInfo.State.SUCCEEDED -> {
                                                    poller.shutdown()
                                                    // An offset of -1 means the job returned no next
                                                    // offset, so its output holds the final response
                                                    // instead.
                                                    val offset =
                                                            workStatus.outputData.getInt(
                                                                    DraftChunkUploadWorker.KEY_RESULT_OFFSET,
                                                                    -1
                                                            )
                                                    if (offset != -1) {
                                                        newChunkOffset = offset
                                                        // Resuming with null while newChunkOffset is set
                                                        // means continue with the next chunk, not failure.
                                                        continuation.resume(null)
                                                    } else {
                                                        // The final response arrives as JSON in the output
                                                        // data and is parsed with Gson into
                                                        // CreateDraftResult.
                                                        val result =
                                                                workStatus.outputData
                                                                        .getString(
                                                                                DraftChunkUploadWorker.KEY_RESULT_REQUEST
                                                                        )
                                                        continuation.resume(
                                                                Gson().fromJson(
                                                                        result,
                                                                        Response.CreateDraftResult::class
                                                                                .java
                                                                )
                                                        )
                                                    }
                                                }
                                                // A failed or cancelled chunk job resumes with null
                                                // and no offset, so the whole upload returns null to
                                                // doWork.
                                                WorkInfo.State.FAILED,
                                                WorkInfo.State.CANCELLED -> {
                                                    poller.shutdown()
                                                    continuation.resume(null)
                                                }
                                                // The job is still pending or running, so the next
                                                // tick checks again.
                                                WorkInfo.State.BLOCKED,
                                                WorkInfo.State.ENQUEUED,
                                                WorkInfo.State.RUNNING -> {
                                                    /// Nothing to do
                                                }
                                            }
                                        },
                                        // Re-runs the listener every 300 ms to poll the chunk work state
                                        Executor {
                                            // The executor schedules the listener runnable to run
                                            // immediately and then every 300 ms on the single
                                            // poller thread.
                                            poller
                                                    .scheduleAtFixedRate(
                                                            it,
                                                            0,
                                                            300,
                                                            TimeUnit.MILLISECONDS
                                                    )
                                        }
                                )
                            }
                        }
                // For example, if a chunk job returns offset 1000, the next call is
                // uploadChunk(uploadId, 1000, uuid) with the same upload ID.
                if (result == null) {
                    newChunkOffset?.let {
                        return@withContext uploadChunk(uploadId, it, uuid)
                    }
                }
                // This is either the parsed final response or null when a chunk job failed or was
                // cancelled.
                result
            }

}
