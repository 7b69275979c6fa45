/*
 * Clears the app's offline mode and processes the queued offline actions once WorkManager sees a
 * network connection. buildWorkRequest makes a one-time request that WorkManager holds back until
 * the device is connected. doWork then sets up the app, clears BaseActivity.isOfflineMode and runs
 * OfflineActionQueue.startProcessing. Any error ends the run as a failure with no retry.
 */
package com.teltador.app.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.ui.activity.BaseActivity
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfflineQueueWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    companion object {
        private const val TAG = "[OfflineQueueWorker]"
        private const val WORKER_TAG = "offline_queue_worker"

        /**
         * Builds the work request.
         */
        fun buildWorkRequest(): OneTimeWorkRequest {
            // Because of the CONNECTED constraint, WorkManager starts doWork only with a network,
            // so doWork can clear the offline flag without checking the connection itself.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            return OneTimeWorkRequest.Builder(OfflineQueueWorker::class.java)
                .setConstraints(constraints)
                .setInitialDelay(0, TimeUnit.MILLISECONDS)
                .addTag(WORKER_TAG)
                .build()
        }
    }

    /**
     * Main work method. Started when network is available.
     */
    override suspend fun doWork() = withContext(Dispatchers.Default) {
        // Every throwable ends in failure rather than retry, so this request never runs again by
        // itself and a new one has to be enqueued.
        val defaultResult = Result.failure()

        try {
            // WorkManager can start this worker in a process where no activity has run, so the app
            // is set up here before the queue is touched.
            BaseActivity.initializeApp(applicationContext)

            // We are back online, no more offline mode
            BaseActivity.isOfflineMode = false

            val offlineActionQueue = OfflineActionQueue(applicationContext)

            // Process the queue
            offlineActionQueue.startProcessing()

            // Success is reported only if startProcessing returns without throwing.
            Result.success()
        } catch (tr: Throwable) {
            // Cancellation is logged as a warning and other errors as errors, but both return the
            // same failure result.
            when (tr) {
                is CancellationException -> {
                    Logger.warn(TAG, "[:doWork] Exception: ${tr.localizedMessage}", tr)
                }
                else -> {
                    Logger.error(TAG, "[:doWork] Exception: ${tr.localizedMessage}", tr)
                }
            }
            defaultResult
        }
    }
}
