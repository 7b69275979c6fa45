/*
 * Mediates between the local thread DAO and the remote Gapi and Teltador clients, and is shared as
 * a single lazily created instance. List and single-thread reads wrap DAO queries in liveData
 * builders on the IO dispatcher, so observers follow later database changes. Suspend methods
 * switch dispatcher and delegate to the DAO, the remote clients or helper overloads.
 * preloadThreadForList chains the pieces: it fetches minimal threads, keeps only those whose local
 * copy is out of date, fetches those in full, stores them, requests avatars and then fetches
 * thread data for every id. Label changes, snooze creation and message-draft discard launch in
 * GlobalScope and return a Job at once.
 */
package com.teltador.app.repository.thread

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.database.dao.thread.ThreadDao
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.AvatarsRepository
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The internal constructor keeps code outside the module from building its own repository, so such
 * code goes through the lazy instance.
 */
class ThreadRepository
    internal constructor() {
    companion object {
        const val MAX_RESULT = 20
        private const val TAG = "[ThreadRepository]"
        val instance: ThreadRepository by lazy { ThreadRepository() }
        internal val unauthorizedLabelIds = listOf(
                Label.LabelSystem.SENT.id,
                Label.LabelSystem.DRAFT.id,
                "ALL_MAIL",
                "SCHEDULE",
                "TRACKED",
                "SETTINGS",
                "SIGN_OUT"
        )
    }

    // Built on first access. By default, lazy is synchronized, so concurrent first calls still
    // share one DAO.
    internal val mThreadDao: ThreadDao by lazy{ ThreadDaoProvider() }

    // emitSource forwards the DAO's LiveData, so each later database change reaches observers
    // without re-running this builder.
    fun getAllMail(limit: Int, query: String?) = liveData(Dispatchers.IO) {
        emitSource(mThreadDao.getAllMailObservable(limit, query))
    }


    fun getTrackedList(limit: Int) = liveData(Dispatchers.IO) {
        emitSource(mThreadDao.getTrackedListObservable(limit))
    }

    fun getScheduledList(limit: Int) = liveData(Dispatchers.IO) {
        emitSource(mThreadDao.getScheduledListObservable(limit))
    }

    // The id is wrapped as a wildcard pattern, e.g. INBOX becomes %INBOX,%. With the trailing
    // comma, a longer id such as INBOX_2 does not match.
    fun getWithLabelIdObservable(labelId: String, limit: Int, query: String?) = liveData(Dispatchers.IO) {
        emitSource(mThreadDao.getWithLabelIdObservable("%$labelId,%", limit, query))
    }

    // Both ids are wrapped the same way, e.g. INBOX and UNREAD become %INBOX,% and %UNREAD,%.
    fun getWithLabelIdObservable(firstLabelId: String, secondLabelId: String, limit: Int, query: String?) = liveData(Dispatchers.IO) {
        emitSource(mThreadDao.getWithLabelIdObservable("%$firstLabelId,%", "%$secondLabelId,%", limit, query))
    }

    // Delegates to an overload that takes the flag first, running it on the Default dispatcher.
    suspend fun insertOrUpdateAll(threads: List<Thread>, initializeThreads: Boolean = true): Unit = withContext(Dispatchers.Default) {
        insertOrUpdateAll(initializeThreads, threads)
    }

    suspend fun getAllThreadIds() = withContext(Dispatchers.IO) { mThreadDao.getAllThreadId() }

    // When getByIds yields null, nothing is deleted and the result is null.
    suspend fun deleteThreadIds(threadIds: List<String>) = withContext(Dispatchers.Default) {
        getByIds(threadIds)?.let{
            deleteThreads(it)
        }
    }


    // Failures are logged and swallowed, so callers cannot tell a failed delete from a successful
    // one.
    suspend fun deleteThreads(threads: List<Thread>): Unit = withContext(Dispatchers.IO) {
        try {
            mThreadDao.deleteThreads(threads)
        } catch (throwable: Throwable) {
            Logger.error(TAG, "[:deleteThreads] Exception: ${throwable.localizedMessage}", throwable)
        }
    }

    suspend fun getByIds(threadIds: List<String>) = withContext(Dispatchers.IO) {mThreadDao.getByIds(threadIds)}

    // Passes the builder's own scope so the helper can emit into this LiveData.
    fun getByIdObservable(threadId: String?): LiveData<Thread> = liveData(Dispatchers.IO) {
        getByIdObservable(threadId, this)
    }

    // A null threadId returns null without touching the database. A non-null userId narrows the
    // lookup to that user.
    suspend fun getById(threadId: String?, userId: String? = null) = withContext(Dispatchers.IO) {
        if (threadId == null) {
            null
        } else {
            if (userId != null) {
                mThreadDao.getByIdAndUserId(threadId, userId)
            } else {
                mThreadDao.getById(threadId)
            }
        }
    }

    // The DAO returns a count: e.g. 1 gives true, meaning a local copy with that historyId exists,
    // and 0 gives false.
    suspend fun haveLastVersionOfThreadId(threadId: String, historyId: Int) =
        withContext(Dispatchers.IO) { mThreadDao.haveLastVersionOfThreadId(threadId, historyId) != 0 }

    // With hasQuery every id is returned unchecked. Otherwise each thread is checked against the
    // database one after another, and threads already at their historyId are dropped.
    suspend fun findThreadIdsToUpdate(threads: List<Response.Thread>, hasQuery: Boolean = false) = withContext(Dispatchers.Default) {
        (if (hasQuery) threads else threads.filterNot { haveLastVersionOfThreadId(it.id, it.historyId) }).map { it.id }
    }

    suspend fun fetchThreadList(labelIds: List<String>, pageToken: String?, q: String?) = withContext(Dispatchers.Default) {
        Gapi.instance.fetchThreadList(labelIds, pageToken, q)
    }

    // Thread data is requested for the listed ids before the list is returned. A null list passes
    // null ids on.
    suspend fun fetchTrackedList(limit: Int, offset: Int) = withContext(Dispatchers.Default) {
        val threadList = fetchTrackedList(limit, offset, this@ThreadRepository)
        fetchThreadsData(threadList?.threads?.map { it.id })
        threadList
    }

    suspend fun fetchScheduledList(limit: Int, offset: Int) = withContext(Dispatchers.Default) {
        val threadList = fetchScheduledListBody(limit, offset, this@ThreadRepository)
        fetchThreadsData(threadList?.threads?.map { it.id })
        threadList
    }

    // Starts one fetch per id in parallel. filterNotNull drops threads that came back null. If any
    // fetch throws, awaitAll rethrows and the sibling fetches are cancelled.
    suspend fun fetchFullThreadsForList(threadIds: List<String>) = withContext(Dispatchers.Default) {
        threadIds.map { threadId -> async { Gapi.instance.fetchThread(threadId, Thread.ThreadFormat.FULL) } }
                .awaitAll()
                .filterNotNull()
    }

    suspend fun preloadThreadForList(threadId: String) = withContext(Dispatchers.Default) {
        // Returns null at once when the minimal fetch yields null.
        val threads = fetchMinimalThreads(listOf(threadId)) ?: return@withContext null
        val threadIdsToUpdate = findThreadIdsToUpdate(threads)
        if (threadIdsToUpdate.isNotEmpty()) {
            fetchFullThreadsForList(threadIdsToUpdate).let {
                if (it.isNotEmpty()) {
                    insertOrUpdateAll(it)
                    // Only threads with a null or empty imageUrl are sent for avatar lookup.
                    AvatarsRepository.instance.fetchAvatarsFromThreads(it.filter { thread -> thread.imageUrl.isNullOrEmpty() })
                }
            }
        }

        // Runs for every fetched id, including threads that were already current and were not
        // refetched.
        fetchThreadsData(threads.map { it.id })
    }

    suspend fun fetchMinimalThreads(threadIds: List<String>) = withContext(Dispatchers.Default) {
        Gapi.instance.fetchMinimalThreads(threadIds)
    }

    // This launches in GlobalScope and returns the Job at once. The work is not cancelled with the
    // caller.
    fun modifyLabelIds(threads: List<Thread>, addLabelIds: List<String> = emptyList(), removeLabelIds: List<String> = emptyList(),
                       canBeEnqueued: Boolean = true, gapiInstance: Gapi = Gapi.instance) = GlobalScope.launch(Dispatchers.Default) {
        // Delegates to an overload that takes gapiInstance before canBeEnqueued.
        modifyLabelIds(threads, addLabelIds, removeLabelIds, gapiInstance, canBeEnqueued)
    }

    // Like modifyLabelIds, returns its Job immediately, and the work outlives the caller.
    fun createSnooze(threadIds: List<String>, timestamp: Long, ifNoReply: Boolean,
                     canBeEnqueued: Boolean = true, teltadorInstance: Teltador = Teltador.instance) = GlobalScope.launch(Dispatchers.Default) {
        createSnoozeRequest(threadIds, timestamp, ifNoReply, teltadorInstance, canBeEnqueued)
    }

    // Unlike createSnooze, this suspends the caller until the request helper finishes.
    suspend fun deleteSnooze(threadIds: List<String>, canBeEnqueued: Boolean = true, teltadorInstance: Teltador = Teltador.instance): Unit = withContext(Dispatchers.Default) {
        deleteSnoozeRequest(threadIds, teltadorInstance, canBeEnqueued)
    }

    // By default the thread is prepared for conversation display and fetched through the shared
    // Gapi instance.
    suspend fun fetchFullThread(threadId: String, initForConversation: Boolean = true, gapiInstance: Gapi = Gapi.instance) =
            withContext(Dispatchers.Default) {
                fetchFullThread(gapiInstance, threadId, initForConversation)
            }

    internal suspend fun fetchThread(threadId: String, format: Thread.ThreadFormat, gapiInstance: Gapi = Gapi.instance) =
        withContext(Dispatchers.Default) { gapiInstance.fetchThread(threadId, format) }

    suspend fun fetchAttachmentData(messageId: String, attachmentId: String)= withContext(Dispatchers.Default) {
        Gapi.instance.getAttachment(messageId, attachmentId)
    }

    // Same fetch, but the caller may pass a callback that receives the attachment as an
    // InputStream.
    suspend fun fetchAttachmentData(messageId: String, attachmentId: String, onInputStream: ((InputStream) -> Unit)?) =
            withContext(Dispatchers.Default) {
                Gapi.instance.getAttachment(messageId, attachmentId, onInputStream)
            }

    suspend fun findDraftId(rfcMessageId: String?) = withContext(Dispatchers.Default) {
        Gapi.instance.findDraftId(rfcMessageId)
    }

    // Fire-and-forget: the returned Job is not tied to the caller's lifetime.
    fun discardDraftFromMessage(draft: Message) = GlobalScope.launch(Dispatchers.Default) {
        discardDraftFromMessage(draft, this@ThreadRepository)
    }

    suspend fun discardDraftFromDraft(draft: Draft?) = withContext(Dispatchers.Default) {
        // A null draft deletes nothing.
        draft?.let { discardDraftFromDraft(it, this@ThreadRepository) }
    }

    // A null or empty id skips the remote delete, and the result is Unit.
    internal suspend fun discardDraftFromDraftId(draftId: String?) = withContext(Dispatchers.Default) {
        if (!draftId.isNullOrEmpty()) {
            Gapi.instance.deleteDraft(draftId)
        }
    }

    // The ids, including null, are passed unchanged to Teltador.
    suspend fun fetchThreadsData(threadIds: List<String>?): Unit = withContext(Dispatchers.Default) {
        Teltador.instance.fetchThreadsData(threadIds)
    }
}
