/*
 * Keeps a RecyclerView adapter's list in an AsyncListDiffer and feeds it new lists through suspend
 * functions that run on the default dispatcher. Every new list goes through submitList, which
 * hands a job to mSubmitListQueue; that job waits until the differ commits the list on the main
 * thread, or for at most two seconds. When a subclass turns searching on, updateListFromData
 * stores the full list in mSavedItems and performSearch shows only the items that match the last
 * predicate. scope is used by both the queue and removeItem, so setting it also updates the queue.
 */
package com.teltador.app.ui.adapter.base

import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.helpers.extension.toCopy
import com.teltador.app.helpers.queue.SimpleQueue
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Parent class for RecyclerView.Adapter
 */
abstract class BaseRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val mDiffer by lazy {
        // Diffs old and new lists with BaseDiffCallback off the main thread and sends the change
        // notifications to this adapter; its currentList is what getItems returns.
        AsyncListDiffer(this, BaseDiffCallback())
    }
    protected open val mCanPerformSearchOnList: Boolean = false
    /**
     * The default predicate keeps every item, so a search before any predicate is set shows all of
     * mSavedItems.
     */
    private var mSearchPredicate: (BaseListItem) -> Boolean = { true }
    var scope: CoroutineScope = GlobalScope
        set(value) {
            field = value
            mSubmitListQueue.setScope(value)
        }
    private val mSubmitListQueue = SimpleQueue()
    /**
     * This is the full, unfiltered list, set only when searching is on; searches filter this list,
     * not the one on screen.
     */
    internal var mSavedItems = listOf<BaseListItem>()

    fun getItems(): List<BaseListItem> = mDiffer.currentList
    // Property form of getItems for the subclasses; internal, so its JVM name does not clash.
    internal val items: List<BaseListItem> get() = getItems()

    fun getItemAtPosition(position: Int): BaseListItem? = getItems().getOrNull(position)

    fun isEmpty() = getItems().isEmpty()

    override fun getItemCount(): Int = getItems().size

    internal suspend fun submitList(newItems: List<BaseListItem>, commitCallback: (() -> Unit)? = null) {
        withContext(Dispatchers.Default) {
            mSubmitListQueue.enqueue {
                // The queued job stays suspended until the commit resumes it or the timeout
                // cancels it; after a cancel, a late commit still runs commitCallback, but its
                // resume is ignored.
                suspendCancellableCoroutine<Boolean> { cancellableContinuation ->
                    scope.launch(Dispatchers.Main) {
                        mDiffer.submitList(newItems) {
                            commitCallback?.invoke()
                            cancellableContinuation.resume(true)
                        }
                        // Stop waiting for the diff commit after two seconds
                        withContext(Dispatchers.Default) {
                            delay(2_000L)
                            if (cancellableContinuation.isActive) {
                                cancellableContinuation.cancel()
                            }
                        }
                    }
                }
            }
        }
    }

    suspend fun searchInItems(
        updateList: Boolean = true,
        predicate: (BaseListItem) -> Boolean
    ) {
        withContext(Dispatchers.Default) {
            if (mCanPerformSearchOnList) {
                // The predicate is saved even when updateList is false, so it takes effect at the
                // next performSearch.
                mSearchPredicate = predicate
                if (updateList) {
                    performSearch()
                }
            }
        }
    }

    internal suspend fun performSearch(commitCallback: (() -> Unit)? = null) {
        withContext(Dispatchers.Default) {
            if (mCanPerformSearchOnList) {
                submitList(mSavedItems.filter(mSearchPredicate), commitCallback)
            }
        }
    }

    /**
     * This reads the list when the coroutine runs and drops every element equal to item, so
     * duplicates are removed too.
     */
    fun removeItem(item: BaseListItem): Job = scope.launch(Dispatchers.Default) { submitList(getItems().toCopy().filter { it != item }) }

    open suspend fun updateListFromData(dataList: List<BaseListItem>) {
        withContext(Dispatchers.Default) {
            updateListFromData(dataList, null)
        }
    }

    open suspend fun updateListFromData(dataList: List<BaseListItem>, commitCallback: (() -> Unit)?) {
        withContext(Dispatchers.Default) {
            val listCopy = dataList.toCopy()
            // For example, with searching on, [a, b, c] where only b matches leaves all three in
            // mSavedItems and shows [b]; a later, wider predicate can bring a and c back.
            if (mCanPerformSearchOnList) {
                mSavedItems = listCopy
                performSearch(commitCallback)
            } else {
                submitList(listCopy, commitCallback)
            }
        }
    }
}
