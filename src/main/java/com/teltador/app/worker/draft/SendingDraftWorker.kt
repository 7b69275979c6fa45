/*
 * Sends one stored draft in the background through WorkManager. The companion builds a one-time
 * request that carries the draft's uuid, waits for a network connection, and gets two tags: a
 * shared tag for every send and a per-draft tag. Cancellation can therefore stop all sends or just
 * one draft's send. doWork loads the draft by uuid, opens both API clients for its user, sends it,
 * then deletes the local copy and refreshes its thread.
 */
package com.teltador.app.worker.draft

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.compose.DraftRepository
import com.teltador.app.ui.activity.BaseActivity
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sending a draft in the system.
 */
class SendingDraftWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    companion object {

        const val WORKER_TAG = "sending_draft_worker"
        private const val TAG = "[SendingDraftWorker]"

        private const val KEY_DRAFT_UUID = "key_draft_uuid"

        /**
         * The shared tag lets cancelAll reach every send request, while the per-draft tag lets
         * cancelById reach this one.
         */
        fun buildWorkRequest(draft: Draft): OneTimeWorkRequest {
            val data = Data.Builder()
                .put(KEY_DRAFT_UUID, draft.uuid)
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequest.Builder(SendingDraftWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
                .setInitialDelay(0, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag(WORKER_TAG)
                .addTag(getWorkerTagFromDraft(draft))
                .build()
        }

        fun getWorkerTagFromDraft(draft: Draft): String {
            return getWorkerTagFromDraftUuid(draft.uuid)
        }

        /**
         * For example, uuid "abc" gives "sending_draft_worker-abc", which stays distinct from the
         * shared tag.
         */
        fun getWorkerTagFromDraftUuid(uuid: String): String {
            return "$WORKER_TAG-${uuid}"
        }

        fun cancelAll(applicationContext: Context) {
            WorkManager.getInstance(applicationContext)
                .cancelAllWorkByTag(WORKER_TAG)
        }

        /**
         * Chunk upload work for the same draft uuid is cancelled first, then the send request
         * itself.
         */
        fun cancelById(applicationContext: Context, draftUuid: String) {
            DraftChunkUploadWorker.cancelById(applicationContext, draftUuid)
            WorkManager.getInstance(applicationContext)
                .cancelAllWorkByTag(getWorkerTagFromDraftUuid(draftUuid))
        }

    }

    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        // Every early exit and a cancellation return this failure, so a run that ends there is
        // not retried by WorkManager; other caught exceptions ask for a retry with backoff, up to
        // three retries as the upload workers allow.
        val result = Result.failure()
        return@withContext try {
            BaseActivity.initializeApp(applicationContext)

            val draftUUID = inputData.getString(KEY_DRAFT_UUID)
            // A missing uuid or an unknown draft ends in failure, so the work is not retried.
            val draft = DraftRepository.instance.getByUuid(draftUUID)
                ?: return@withContext result

            val gapi = Gapi.startInstanceFor(draft.userId, applicationContext)
            val teltador = Teltador.createInstanceService(draft.userId)
            // If either client for the draft's user cannot be created, the run fails without
            // retrying.
            if (gapi == null || teltador == null) return@withContext result

            DraftRepository.instance.sendDraft(gapi, teltador, draft)

            // Deletion happens only after sendDraft returns, so a send that throws keeps the draft
            // for the retry. If the thread update below throws, the retry finds no draft and
            // fails.
            draft.deleteInDb()
            DraftRepository.instance.updateThreadOfDraft(draft.threadId, gapi)

            return@withContext Result.success()
        } catch (exception: Throwable) {
            if (exception is CancellationException) {
                Logger.warn(TAG, "[:doWork] Exception: ${exception.localizedMessage}", exception)
            } else {
                Logger.error(TAG, "[:doWork] Exception: ${exception.localizedMessage}", exception)
            }
            // runAttemptCount 0, 1 and 2 give retry; at 3 the run gives failure.
            return@withContext if (exception !is CancellationException && runAttemptCount < 3) Result.retry() else result
        }
    }
}
