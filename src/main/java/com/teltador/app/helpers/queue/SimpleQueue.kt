package com.teltador.app.helpers.queue

import com.teltador.app.helpers.Logger
import java.util.Collections
import java.util.ConcurrentModificationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SimpleQueue {

    companion object {
        private const val TAG: String = "[SimpleQueue]"
    }

    private enum class SimpleQueueStatus {
        PENDING, RUNNING, FINISHED, REMOVED
    }

    /**
     * As a data class, two items with the same job reference and status are equal, so contains and
     * remove match by value, not by identity.
     */
    private data class SimpleQueueItem(
        val job: suspend () -> Unit,
        var status: SimpleQueueStatus = SimpleQueueStatus.PENDING
    )

    private var mScope: CoroutineScope = GlobalScope
    private val mQueue: MutableList<SimpleQueueItem> = Collections.synchronizedList(mutableListOf())

    /**
     * retryCount 2 allows up to three add attempts, 10 ms apart, and only for
     * ConcurrentModificationException or ArrayIndexOutOfBoundsException. Any other error is logged
     * and the job is dropped without processing.
     */
    suspend fun enqueue(retryCount: Int = 2, job: suspend () -> Unit) {
        withContext(Dispatchers.Default) {
            try {
                mQueue.add(SimpleQueueItem(job))
            } catch (e: Throwable) {
                when {
                    (e is ConcurrentModificationException || e is ArrayIndexOutOfBoundsException) && retryCount > 0 -> {
                        delay(10)
                        return@withContext enqueue(retryCount - 1, job)
                    }
                    else -> {
                        Logger.error(TAG, "[:enqueue] Exception: ${e.localizedMessage}", e)
                        return@withContext
                    }
                }
            }

            // Finished and removed items are dropped first so that process finds a pending item at
            // the head.
            cleanQueue()
            process(3)
        }
    }

    // Runs the head item only if it is still pending, then continues with the rest of the queue.
    private fun process(retryLeft: Int = 3): Job {
        return mScope.launch(Dispatchers.Default) {
            try {
                val item = mQueue.toList().firstOrNull() ?: return@launch
                // A RUNNING head means an earlier launch owns it. Returning here keeps each job
                // from running twice and runs jobs one at a time in insertion order. The check and
                // the claim are one step, so two launches cannot both find the head pending.
                synchronized(item) {
                    if (item.status != SimpleQueueStatus.PENDING) {
                        return@launch
                    }
                    item.status = SimpleQueueStatus.RUNNING
                }
                // A failed job (such as a cancelled wait) is pending again, so the relaunch below
                // runs it instead of finding it RUNNING and leaving the queue stuck. On its last
                // try it is removed instead, so the jobs after it still run.
                runCatching { item.job() }.onFailure { item.status = if (retryLeft > 0) SimpleQueueStatus.PENDING else SimpleQueueStatus.REMOVED }.getOrThrow()
                item.status = SimpleQueueStatus.FINISHED
                // The head is removed before the next launch so that launch sees the following
                // item.
                removeItem(item)
                if (mQueue.isNotEmpty()) {
                    process(3)
                }
            } catch (e: Throwable) {
                // Relaunches from the head up to retryLeft more times; at 0 the error is logged
                // and the queue goes on without the removed job.
                if (retryLeft > 0) {
                    process(retryLeft - 1)
                } else {
                    Logger.error(TAG, "[:process] Exeption: ${e.localizedMessage}", e)
                    cleanQueue()
                    if (mQueue.isNotEmpty()) process(3)
                }
            }
        }
    }

    private suspend fun removeItem(item: SimpleQueueItem, retryCount: Int = 2) {
        withContext(Dispatchers.Default) {
            try {
                if (listOf(SimpleQueueStatus.FINISHED, SimpleQueueStatus.REMOVED).contains(item.status) && mQueue.isNotEmpty()) {
                    if (mQueue.contains(item)) {
                        mQueue.remove(item)
                        item.status = SimpleQueueStatus.REMOVED
                    }
                }
            } catch (e: Throwable) {
                when {
                    (e is ConcurrentModificationException || e is ArrayIndexOutOfBoundsException) && retryCount > 0 -> {
                        delay(10)
                        return@withContext removeItem(item, retryCount - 1)
                    }
                    else -> {
                        Logger.error(TAG, "[:removeItem] Item: ${item.status}, Exception: ${e.localizedMessage}", e)
                        return@withContext
                    }
                }
            }
        }
    }

    private suspend fun cleanQueue(retryCount: Int = 2) {
        withContext(Dispatchers.Default) {
            try {
                mQueue.toList().filter {
                    listOf(SimpleQueueStatus.FINISHED, SimpleQueueStatus.REMOVED).contains(it.status)
                }.forEach {
                    removeItem(it)
                }
            } catch (e: Throwable) {
                when {
                    (e is ConcurrentModificationException || e is ArrayIndexOutOfBoundsException) && retryCount > 0 -> {
                        delay(10)
                        return@withContext cleanQueue(retryCount - 1)
                    }
                    else -> {
                        Logger.error(TAG, "[:cleanQueue] Exception: ${e.localizedMessage}", e)
                        return@withContext
                    }
                }
            }
        }
    }

    fun getQueueSize(): Int {
        return mQueue.size
    }

    /**
     * Only later launches use the new scope.
     */
    fun setScope(scope: CoroutineScope) {
        mScope = scope
    }
}
