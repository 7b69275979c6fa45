/*
 * Keeps a local store of ticket tags in sync with the server and sends tag changes on
 * conversations. Reads and writes go through a lazily obtained DAO on the IO dispatcher, and each
 * write logs its failures instead of throwing them. fetchAllTicketTags pulls the server's tag
 * list, inserts it locally and then deletes local tags the list no longer contains.
 * assignOrCreateTag and unTagConversation call the API when the app is not in offline mode;
 * otherwise they put an item on the offline queue, unless canBeEnqueued is false. The private
 * constructor means callers reach the repository through the companion's instance.
 */
package com.teltador.app.repository.conversation

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.apis.model.sharing.TicketTag
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.sharing.TicketTagDao
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.AssignOrCreateTicketTagQueueItem
import com.teltador.app.helpers.queue.items.UnTagConversationQueueItem
import com.teltador.app.ui.activity.BaseActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TicketTagRepository private constructor() {

    /**
     * The database is only touched the first time a repository method needs the DAO.
     */
    private val mTicketTagDao: TicketTagDao by lazy {
        TeltadorDatabase.instance.ticketTagDao()
    }

    suspend fun getByName(name: String): TicketTag? {
        return withContext(Dispatchers.IO) {
            mTicketTagDao.getByName(name = name)
        }
    }

    suspend fun getByTagId(tagId: String): TicketTag? {
        return withContext(Dispatchers.IO) {
            mTicketTagDao.getByTagId(tagId = tagId)
        }
    }

    fun ticketTagObservable(): LiveData<List<TicketTag>> {
        // The builder runs on IO, and emitSource forwards every value the DAO's observable emits,
        // so observers see later table changes without calling this again.
        return liveData(context = Dispatchers.IO) {
            emitSource(source = mTicketTagDao.getAllObservable())
        }
    }

    suspend fun getAll(): List<TicketTag> {
        return withContext(Dispatchers.IO) {
            mTicketTagDao.getAll()
        }
    }

    suspend fun insert(ticketTag: TicketTag) {
        withContext(Dispatchers.IO) {
            // Failures are logged and swallowed, so the caller returns normally whether or not the
            // row was written.
            try {
                mTicketTagDao.insert(ticketTag = ticketTag)
            } catch (ex: Throwable) {
                when (ex) {
                    is SQLiteConstraintException -> {
                        // Constraint violations and cancellations are logged as warnings, and
                        // anything else is logged as an error.
                        Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${ex.localizedMessage}", ex)
                    }
                    is CancellationException -> {
                        Logger.warn(TAG, "[:insert] CancellationException: ${ex.localizedMessage}", ex)
                    }
                    else -> {
                        Logger.error(TAG, "[:insert] Exception: ${ex.localizedMessage}", ex)
                    }
                }
            }

        }

    }

    suspend fun insertAll(ticketTags: List<TicketTag>) {
        withContext(Dispatchers.IO) {
            try {
                mTicketTagDao.insertAll(list = ticketTags)
            } catch (ex: Throwable) {
                when (ex) {
                    is SQLiteConstraintException -> {
                        Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${ex.localizedMessage}", ex)
                    }
                    is CancellationException -> {
                        Logger.warn(TAG, "[:insertAll] CancellationException: ${ex.localizedMessage}", ex)
                    }
                    else -> {
                        Logger.error(TAG, "[:insertAll] Exception: ${ex.localizedMessage}", ex)
                    }
                }
            }
        }
    }

    suspend fun deleteAll(ticketTags: List<TicketTag>) {
        withContext(Dispatchers.IO) {
            try {
                // Unlike the insert methods, every failure here is logged at error level.
                mTicketTagDao.deleteAll(tags = ticketTags)
            } catch (ex: Throwable) {
                Logger.error(TAG, "[:deleteAll] Exception: ${ex.localizedMessage}", ex)
            }

        }
    }

    suspend fun fetchAllTicketTags() {
        withContext(Dispatchers.Default) {
            // A null result from fetch ends the sync and leaves local tags untouched.
            val tags = Teltador.fetch(
                endpoint = Endpoints::getTags,
                teltadorInstance = Teltador.instance,
            ) ?: return@withContext

            // The payload is applied only if all its fields are non-null and the status is 200;
            // otherwise local data stays as it was.
            if (tags.allFieldAreNotNull().not() || tags.meta.status != 200) {
                return@withContext
            }

            val newTags = TicketTag.buildFromPayloads(payloads = tags.data)
            // getAll switches to IO by itself, so calling it from the Default dispatcher is fine.
            val existingTags = this@TicketTagRepository.getAll()

            // Local tags that the server no longer returns
            val tagsToDelete = existingTags.filter { tag ->
                val index = newTags.indexOfFirst { it.tagId == tag.tagId }
                // Matching is by tagId only. For example, if local tags are a, b and c and the
                // server returns a and c, only b lands in tagsToDelete.
                index == -1
            }

            // Insert runs before delete. An insert failure is only logged, so the delete still
            // runs afterwards.
            insertAll(newTags)
            deleteAll(tagsToDelete)
        }
    }

    suspend fun assignOrCreateTag(
        threadId: String,
        tagName: String,
        canBeEnqueued: Boolean = true,
        teltadorInstance: Teltador = Teltador.instance,
    ) {
        withContext<Unit>(Dispatchers.Default) {
            // Offline mode is checked at call time, so the same call either goes to the network or
            // to the queue.
            if (BaseActivity.isOfflineMode().not()) {
                Teltador.call(
                    endpoint = Endpoints::assignOrCreateTag,
                    teltador = teltadorInstance,
                    params = *arrayOf(Request.AssignOrCreateTagBody(
                        threadId = threadId,
                        tagName = tagName,
                    )),
                    awaitSignIn = true
                )
            } else {
                // When canBeEnqueued is false in offline mode, the action is neither sent nor
                // queued.
                if (canBeEnqueued) {
                    OfflineActionQueue.enqueue(
                        AssignOrCreateTicketTagQueueItem(
                            threadId = threadId,
                            tagName = tagName,
                        )
                    )
                }
            }
        }
    }


    suspend fun unTagConversation(
        threadId: String,
        tagId: String,
        canBeEnqueued: Boolean = true,
        teltadorInstance: Teltador = Teltador.instance,
    ) {
        withContext<Unit>(Dispatchers.Default) {
            // This mirrors assignOrCreateTag, but it removes a tag by its id rather than by its
            // name.
            if (BaseActivity.isOfflineMode().not()) {
                Teltador.call(
                    endpoint = Endpoints::untagConversation,
                    teltador = teltadorInstance,
                    params = *arrayOf(Request.UnTagBody(
                        threadId = threadId,
                        tagId = tagId,
                    )),
                    awaitSignIn = true
                )
            } else {
                // When canBeEnqueued is false in offline mode, the untag is dropped.
                if (canBeEnqueued) {
                    OfflineActionQueue.enqueue(
                        UnTagConversationQueueItem(
                            threadId = threadId,
                            tagId = tagId,
                        )
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "[TicketTagRepository]"

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls still share one
         * repository.
         */
        val instance by lazy(
            initializer = { TicketTagRepository() }
        )
    }
}
