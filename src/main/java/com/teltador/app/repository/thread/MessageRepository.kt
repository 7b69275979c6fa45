/*
 * Stores and refreshes the local copy of messages through a single shared repository and its DAO.
 * insertAll is the main write path: it sorts incoming messages into updates and inserts by the IDs
 * already stored, and deletes any stored message from the same threads that the new list leaves
 * out. modifyLabelIds edits the labels on stored messages and saves them back through insertAll.
 * Reads go straight to the DAO, either as a one-time list or as LiveData. deletePermanently sends
 * remote DELETE requests in one batch when online, and can queue them instead when offline mode is
 * set.
 */
package com.teltador.app.repository.thread

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.thread.MessageDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.extension.filterNotEmpty
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.DeletePermanentlyMessagesQueueItem
import com.teltador.app.ui.activity.BaseActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Because the constructor is private and the instance in the companion is created lazily, every
 * caller shares one repository and so one DAO.
 */
class MessageRepository private constructor() {

    companion object {
        private const val TAG = "[MessageRepository]"

        private val mInstance: MessageRepository by lazy { MessageRepository() }

        fun getInstance(): MessageRepository {
            return mInstance
        }
    }

    private val mMessageDao: MessageDao by lazy { TeltadorDatabase.instance.messageDao() }

    fun getMessagesByThreadIdObservable(threadId: String): LiveData<List<Message>> {
        return liveData(Dispatchers.IO) {
            // emitSource forwards each update from the DAO's LiveData for as long as the result is
            // observed.
            emitSource(mMessageDao.getByThreadIdObservable(threadId))
        }
    }

    /**
     * Runs on the caller's thread. Any failure is logged and gives an empty list, so a caller
     * can't tell a failed read from an empty thread.
     */
    fun getMessages(threadId: String): List<Message> {
        return try {
            mMessageDao.getByThreadId(threadId)
        } catch(throwable: Throwable) {
            Logger.error(TAG, "[:getMessages] Exception: ${throwable.localizedMessage}", throwable)
            emptyList()
        }
    }

    suspend fun insertAll(messages: List<Message>) {
        return withContext(Dispatchers.Default) {

            if(messages.isEmpty()) return@withContext

            val oldMessages = mutableListOf<Message>()

            // The stored IDs decide between update and insert. A null result counts as no stored
            // IDs, so every message is inserted.
            val messageIdsInDB = mMessageDao.getMessagesIdsOfUser() ?: emptyList()

            // Stored messages of the same threads that are absent from the new list get deleted
            messages.forEach { message ->
                val oldMessagesFromThread = getMessages(message.threadId).filter { oldMessage -> messages.find { it.id == oldMessage.id } == null }
                // Example: thread T stores A, B and C, and the new list has A and D for T. Then B
                // and C are marked for deletion.
                oldMessages.addAll(oldMessagesFromThread)

            }


            messages.forEach { message -> message?.payload?.removePartsBody() }

            val messagesToInsert = mutableListOf<Message>()
            val messagesToUpdate = mutableListOf<Message>()

            // Example: A is already stored, so it is updated; D is not, so it is inserted.
            messages.forEach { message ->
                when {
                    messageIdsInDB.contains(message.id) -> messagesToUpdate.add(message)
                    else -> messagesToInsert.add(message)
                }
            }

            try {
                // Runs updates, then inserts, then deletions. The deleted rows are only those
                // missing from the new list, so they never overlap the rows just written.
                withContext(Dispatchers.IO) {

                    mMessageDao.updateAll(messagesToUpdate)

                    mMessageDao.insertAll(messagesToInsert)

                    mMessageDao.deleteAll(oldMessages)
                }
            } catch (throwable: Throwable) {
                // Failures are logged and never rethrown. Any DAO calls that finished before the
                // failure stay applied, and the caller returns normally.
                if(throwable is SQLiteConstraintException) {
                    Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${throwable.localizedMessage}", throwable)
                } else if(throwable is CancellationException) {
                    Logger.warn(TAG, "[:insertAll] CancellationException: ${throwable.localizedMessage}", throwable)
                } else {
                    Logger.error(TAG, "[:insertAll] Exception: ${throwable.localizedMessage}", throwable)
                }
            }
        }
    }

    suspend fun deleteMessage(threadId: String, messageId: String) {
        return withContext(Dispatchers.Default) {
            mMessageDao.deleteFromThreadIdAndMessageId(threadId, messageId)
        }
    }

    suspend fun deleteAll(messages: List<Message>) {
        return withContext(Dispatchers.IO) {
            mMessageDao.deleteAll(messages)
        }
    }

    suspend fun modifyLabelIds(threads: List<Thread>, addLabelIds: List<String>, removeLabelIds: List<String>): Job {
        // Returns right away with the launched Job. A caller that needs the labels saved first
        // must join it.
        return GlobalScope.launch(Dispatchers.Default) {

            val messages = mutableListOf<Message>()

            threads.forEach { thread ->
                messages.addAll(getMessages(thread.id))
            }

            when {
                messages.isNotEmpty() -> {
                    messages.forEach { message ->
                        message.labelIds =
                            message.labelIds?.toMutableList()?.apply {
                                addAll(addLabelIds)
                                removeAll(removeLabelIds)
                            }?.distinct()?.filterNotEmpty() ?: emptyList()
                    }

                    // These messages all come from storage, so insertAll mostly updates them. Its
                    // pruning step also runs for these threads.
                    insertAll(messages)
                }
            }
        }
    }

    suspend fun setSnippetOf(messageId: String, snippet: String) {
        return withContext(Dispatchers.IO) {
            mMessageDao.setSnippetOf(messageId, snippet)
        }
    }

    suspend fun deletePermanently(messageIds: List<String>, canBeEnqueued: Boolean = true, gapiInstance: Gapi = Gapi.instance) {
        return withContext(Dispatchers.Default) {
            when {
                // Online sends one DELETE request per ID for the user "me" in a single batch.
                // Offline queues the IDs only when canBeEnqueued is true; otherwise nothing
                // happens.
                !BaseActivity.isOfflineMode -> {
                    gapiInstance.run {
                        batchRequest<Any>(messageIds.map { id ->
                            GapiRequest("DELETE", "{userId}/messages/$id", null, mapOf("userId" to "me", "prettyPrint" to false))
                        })
                    }
                }
                else -> {
                    if(canBeEnqueued) {
                        OfflineActionQueue.enqueue(DeletePermanentlyMessagesQueueItem(messageIds))
                    }
                }
            }
        }
    }
}
