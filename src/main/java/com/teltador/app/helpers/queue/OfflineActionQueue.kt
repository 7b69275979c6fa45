/*
 * Replays user actions that were saved while offline. Items are grouped per user id in an
 * in-memory map and kept in the database through QueueItemRepository. enqueue only writes an item
 * to the database, and startWorkerIfRequired schedules the OfflineQueueWorker whenever stored
 * items exist. startProcessing uses a shared flag so a call made while a run is active returns at
 * once. A run resets interrupted items, loads the database into the map, drops terminal items and
 * then handles the first item of the first user, recursing through the rest. Gapi and Teltador
 * instances are cached and rebuilt only when the user id changes.
 */
package com.teltador.app.helpers.queue

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.items.ActionQueueItem
import com.teltador.app.helpers.queue.items.QueueItem
import com.teltador.app.repository.queue.QueueItemRepository
import com.teltador.app.worker.OfflineQueueWorker
import java.util.ConcurrentModificationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The OfflineActionQueue is a helper to manage and process actions the user did when
 * the internet connection is missing. It is based on a simple Key-Value map:
 * <userId, List of QueueItem>
 */
class OfflineActionQueue(private val mContext: Context) {
    /**
     * FINISHED, REMOVED and FAILED are terminal: cleanQueue and removeItem act only on items in
     * these states, and process runs only PENDING items.
     */
    enum class QueueStatus { PENDING, RUNNING, FAILED, FINISHED, REMOVED }

    companion object {
        const val TAG = "[OfflineActionQueue]"
        /**
         * The flag lives in the companion, so it is shared by every instance and two queues cannot
         * process at the same time.
         */
        @Volatile
        private var mIsProcessing = false

        /**
         * A running queue does not see this item until a later fillEnqueuedActions reloads the
         * database.
         */
        fun enqueue(item: ActionQueueItem): Job = GlobalScope.launch(Dispatchers.Default) {
            item.buildQueueItem()?.insertInDb()
        }

        fun startWorkerIfRequired(context: Context): Job =
            GlobalScope.launch(Dispatchers.Default) {
                if(QueueItemRepository.instance.countQueueItems() > 0) {
                    // REPLACE swaps any scheduled work under the same unique name for the new
                    // request, so only one queue worker is pending at a time.
                    WorkManager.getInstance(context)
                        .enqueueUniqueWork(
                            "OfflineActionQueue",
                            ExistingWorkPolicy.REPLACE,
                            OfflineQueueWorker.buildWorkRequest()
                        )
                }
            }
    }

    /**
     * Keyed by user id, with each list in load order. A user whose list empties is removed, so the
     * first key always has work.
     */
    private var mQueue: MutableMap<String, MutableList<QueueItem>> = mutableMapOf()

    private var mGapiInstance: Gapi? = null
    private var mTeltadorInstance: Teltador? = null

    suspend fun startProcessing(): Unit = withContext(Dispatchers.Default) {
        // The check and the set share one lock, so of two concurrent callers only the first gets
        // past this block.
        synchronized(OfflineActionQueue) {
            if(mIsProcessing) return@withContext
            mIsProcessing = true
        }

        try {
            // Items a stopped or killed run left RUNNING are pending again, so they are replayed.
            QueueItemRepository.instance.setRunningItemsPending()

            // Items must be loaded before cleanQueue can drop terminal ones and before process
            // reads the map.
            fillEnqueuedActions()

            cleanQueue()

            process()
        } finally {
            // A run that ends early (a head item not PENDING, a cancelled worker) lets the next run start.
            mIsProcessing = false
        }
    }

    private suspend fun process(): Unit = withContext(Dispatchers.Default) {
        // An empty map still goes through endProcessing, which restarts if items were enqueued
        // since the last load.
        val userId = mQueue.keys.firstOrNull() ?: run {
            endProcessing()
            return@withContext
        }
        val item = mQueue[userId]?.firstOrNull() ?: return@withContext
        try {
            // A head item that is not pending ends the run without recursing.
            if(item.status != QueueStatus.PENDING) return@withContext

            item.setIsRunning()

            // Consecutive items of the same user reuse the cached instance, so three items of one
            // user start Gapi once.
            if(item.needGapiInstance())
                if(mGapiInstance == null || mGapiInstance?.userId != userId)
                    mGapiInstance = Gapi.startInstanceFor(userId, mContext)

            if(item.needTeltadorInstance())
                if(mTeltadorInstance == null || mTeltadorInstance?.userEmail != userId)
                    mTeltadorInstance = Teltador.createInstanceService(userId)

            item.getActionQueueItem()?.process(mGapiInstance, mTeltadorInstance)

            item.setIsFinished()
            removeItem(item)

            if(!mQueue.isEmpty())
                process()
            else
                endProcessing()
        } catch(e: Throwable) {
            Logger.error(TAG, "[:process] Item: ${item.type} Exception: ${e.localizedMessage}", throwable = e)
            // A failed item uses up a retry and becomes pending or failed. removeItem drops it
            // only if it is FAILED; otherwise the next process call picks it up again as the head.
            item.removeRetry()
            item.setIsPendingOrFailed()
            removeItem(item)
            process()
        }
    }

    private suspend fun endProcessing(): Unit = withContext(Dispatchers.Default) {
        // The flag is cleared first so the restarted startProcessing can pass its guard.
        mIsProcessing = false
        //Start over if items are still stored in the database.
        if(getQueueSize() > 0)
            startProcessing()
    }

    private suspend fun fillEnqueuedActions() = withContext(Dispatchers.Default) {
        QueueItemRepository.instance.getAll().forEach { dbItem ->
            mQueue.getOrPut(
                key = dbItem.userId,
                defaultValue = { mutableListOf() }
            ).also { queueItems ->
                if(queueItems.any { queueItem -> queueItem.uuid == dbItem.uuid })
                    return@also
                queueItems.add(dbItem)
            }
        }
    }

    private suspend fun cleanQueue(retryLeft: Int = 2): Unit = withContext(Dispatchers.Default) {
        try {
            if(mQueue.isEmpty()) return@withContext
            val itemsToRemove = mutableListOf<QueueItem>()
            // Terminal items are collected first and removed after the walk, so the lists are not
            // changed while they are being iterated.
            mQueue.toMap().keys.forEach { key ->
                mQueue[key]?.forEach { queueItem ->
                    if(listOf(QueueStatus.FINISHED, QueueStatus.REMOVED, QueueStatus.FAILED).contains(queueItem.status)) {
                        itemsToRemove.add(queueItem)
                    }
                }
            }
            if(itemsToRemove.isEmpty()) return@withContext
            itemsToRemove.forEach {
                removeItem(it)
            }
        } catch (e: Throwable) {
            // Only concurrent-modification style errors are retried, after 10 ms and at most twice
            // with the default retryLeft; any other error is only logged.
            if((e is ConcurrentModificationException || e is ArrayIndexOutOfBoundsException) && retryLeft > 0) {
                delay(10L)
                cleanQueue(retryLeft - 1)
            } else {
                Logger.error(
                    TAG,
                    "[:cleanQueue] Exception: ${e.localizedMessage}",
                    throwable = e
                )
            }
        }
    }

    private suspend fun removeItem(item: QueueItem, retryLeft: Int = 2): Unit = withContext(Dispatchers.Default) {
        try {
            // Items that are not terminal are left both in the map and in the database.
            if(!listOf(QueueStatus.FINISHED, QueueStatus.REMOVED, QueueStatus.FAILED).contains(item.status)) return@withContext

            mQueue[item.userId]?.remove(item)
            item.setIsRemoved()
            item.deleteInDb()

            // Removing the emptied user's key keeps the first key pointing at a user who still has
            // items.
            mQueue[item.userId]?.also {
                if(it.isEmpty())
                    mQueue.remove(item.userId)
            }
        } catch (e: Throwable) {
            if((e is ConcurrentModificationException || e is ArrayIndexOutOfBoundsException) && retryLeft > 0) {
                delay(10L)
                removeItem(item, retryLeft - 1)
            } else {
                Logger.error(
                    TAG,
                    "[:cleanQueue] Exception: ${e.localizedMessage}",
                    throwable = e
                )
            }
        }
    }

    /**
     * This counts the database rows, not the in-memory map.
     */
    suspend fun getQueueSize(): Int = withContext(Dispatchers.Default) {
        QueueItemRepository.instance.countQueueItems()
    }
}
