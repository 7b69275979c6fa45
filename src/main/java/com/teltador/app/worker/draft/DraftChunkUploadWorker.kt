/*
 * Uploads one chunk of a draft through a resumable Gapi request and reports either the server's
 * final response or the offset to resume from. buildWorkRequest packs the upload id, the chunk
 * offset and the draft uuid into input data. It tags each request with a shared tag and a
 * per-draft tag, so cancelAll and cancelById can target all chunks or one draft's chunks. doWork
 * loads the draft from DraftRepository, opens a Gapi instance for the draft's user and executes
 * the chunk through ResumableRequest. A 308 answer becomes success with the next offset, 5xx
 * answers are retried a few times, and other errors fail.
 */
package com.teltador.app.worker.draft

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.features.compose.ResumableRequest
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.compose.DraftRepository
import com.teltador.app.ui.activity.BaseActivity
import com.google.api.client.http.HttpResponseException
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DraftChunkUploadWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    companion object {
        private const val TAG = "[DraftChunkUploadWorker]"
        private const val WORKER_TAG = "draft_chunk_upload_worker"

        // Input params
        private const val KEY_UPLOAD_ID = "key_upload_id"
        private const val KEY_CHUNK_OFFSET = "key_chunk_offset"
        private const val KEY_DRAFT_UUID = "key_draft_uuid"

        // Output params
        const val KEY_RESULT_REQUEST = "key_result_request"
        /**
         * A success result carries only one of these keys: KEY_RESULT_REQUEST when execute returns
         * a body, or KEY_RESULT_OFFSET after a 308 answer.
         */
        const val KEY_RESULT_OFFSET = "key_result_offset"

        /**
         * For example, uuid "abc" gives "draft_chunk_upload_worker-abc", the per-draft tag that
         * buildWorkRequest adds and cancelById cancels by.
         */
        fun getWorkerTagFromDraftUuid(uuid: String) = "$WORKER_TAG-$uuid"

        /**
         * Returns a worker tag based on a given draft. This is used to group workers created for this draft.
         */
        fun getWorkerTagFromDraft(draft: Draft) = getWorkerTagFromDraftUuid(draft.uuid)

        /**
         * Parses the start index from the range header value, and returns the index of the first byte not yet transferred.
         */
        fun getStartIndexFromRangeHeaderValue(headerValue: String?): Int {
            // Takes the text after the last dash, so "bytes=0-1000" gives 1000 and the method
            // returns 1001. A null header, or a last part that is not an Int, gives null and the
            // method returns -1.
            val maxIndex = headerValue?.split("-")?.lastOrNull()?.toIntOrNull()

            // Return the index of the byte we would like to start receiving
            return maxIndex?.plus(1) ?: -1
        }

        /**
         * Builds the work request.
         */
        fun buildWorkRequest(uploadId: String, offset: Int, draftUuid: String): OneTimeWorkRequest {
            // doWork reads these keys back. An offset of -1 is indistinguishable there from a
            // missing value, so such a request fails.
            val data = workDataOf(
                KEY_UPLOAD_ID to uploadId,
                KEY_CHUNK_OFFSET to offset,
                KEY_DRAFT_UUID to draftUuid
            )

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The backoff is used only when doWork returns retry, which happens only for 5xx
            // answers. WorkManager raises delays below its 10 s minimum, so the 1000 ms start is
            // not used as given.
            return OneTimeWorkRequest.Builder(DraftChunkUploadWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
                .setInitialDelay(0, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag(WORKER_TAG)
                .addTag(getWorkerTagFromDraftUuid(draftUuid))
                .build()
        }

        /**
         * Cancels all chunk upload worker requests based on their tags.
         *
         * @param applicationContext the context
         */
        fun cancelAll(applicationContext: Context) {
            // Every chunk request carries this shared tag, so this cancels queued and running
            // chunk uploads for all drafts.
            WorkManager.getInstance(applicationContext)
                .cancelAllWorkByTag(WORKER_TAG)
        }

        /**
         * Cancels specific chunk upload worker requests based on their tags.
         *
         * @param applicationContext the context
         * @param draftUuid the draft uuid
         */
        fun cancelById(applicationContext: Context, draftUuid: String) {
            WorkManager.getInstance(applicationContext)
                .cancelAllWorkByTag(getWorkerTagFromDraftUuid(draftUuid))
        }
    }

    /**
     * Main work method.
     */
    override suspend fun doWork() = withContext(Dispatchers.Default) {
        val defaultResult = Result.failure()

        BaseActivity.initializeApp(applicationContext)

        // Parse args
        val uploadId = inputData.getString(KEY_UPLOAD_ID)
        // The -1 default marks the offset as absent, because getInt cannot return null.
        val uploadChunkOffset = inputData.getInt(KEY_CHUNK_OFFSET, -1)
        val uuid = inputData.getString(KEY_DRAFT_UUID)
        val draft = DraftRepository.instance.getByUuid(uuid)

        // Missing input, or a draft no longer in the repository, ends in failure without retry.
        if (uploadId == null || uploadChunkOffset == -1 || draft == null) {
            return@withContext defaultResult
        }

        // Without a Gapi instance for the draft's user, the job fails before any network call.
        val gapiInstance = Gapi.startInstanceFor(draft.userId, applicationContext) ?: return@withContext defaultResult
        val gapiDraftRequest = draft.buildGapiRequest(applicationContext)

        val request = ResumableRequest(gapiInstance, gapiDraftRequest)

        try {
            // The cast needs a non-null result. A null from buildGapiRequest makes the cast throw,
            // and the last catch branch handles that.
            val result = request.buildGapiRequest(uploadId, uploadChunkOffset)?.execute() as Map<*, *>

            // The response map is turned back into a JSON string because work Data holds only
            // primitives, strings and their arrays.
            val draftRequestJson = Gson().toJson(result)

            Result.success(workDataOf(KEY_RESULT_REQUEST to draftRequestJson))
        } catch (tr: Throwable) {
            when (tr) {
                is HttpResponseException -> {
                    when (tr.statusCode) {
                        // 308 means the server kept part of the upload. It is reported as success
                        // so the caller gets the next offset rather than a failed job.
                        308 -> {
                            // Resume Incomplete
                            val endIndex = getStartIndexFromRangeHeaderValue(tr.headers?.range)

                            // Example: a range of "bytes=0-1000" gives 1001, and no range header
                            // gives -1, which becomes 0.
                            val resultOffset = if (endIndex == -1) {
                                // 1st request received no range header
                                // so the server holds no bytes yet and we start again from index 0
                                0
                            } else {
                                // IE 1st range is 0-1000 => return 1001
                                endIndex
                            }

                            Result.success(workDataOf(KEY_RESULT_OFFSET to resultOffset))
                        }

                        in 500..599 -> {
                            val maxRetries = 3
                            when {
                                // runAttemptCount starts at 0, so runs with counts 0, 1 and 2
                                // retry and the run with count 3 fails, which allows at most four
                                // executions.
                                runAttemptCount < maxRetries -> {
                                    Result.retry()
                                }

                                else -> {
                                    Logger.error(TAG, "[:doWork] Status Code: ${tr.statusCode}, Retry count: $runAttemptCount, Exception: ${tr.localizedMessage}", tr)
                                    defaultResult
                                }
                            }
                        }

                        else -> {
                            // Statuses other than 308 and 5xx fail at once with no retry.
                            Logger.error(TAG, "[:doWork] Status Code: ${tr.statusCode}, Retry count: $runAttemptCount, Exception: ${tr.localizedMessage}", tr)
                            defaultResult
                        }
                    }
                }

                is CancellationException -> {
                    // Cancellation is logged only as a warning, but it still returns failure.
                    Logger.warn(TAG, "[:doWork] CancellationException: ${tr.localizedMessage}", tr)
                    defaultResult
                }

                else -> {
                    Logger.error(TAG, "[:doWork] Exception: ${tr.localizedMessage}", tr)
                    defaultResult
                }
            }
        }
    }
}
