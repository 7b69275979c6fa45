/*
 * Keeps a local store of notes in line with a remote notes service, through one shared lazily
 * created repository. Database work runs on the IO dispatcher, and network and assembly work runs
 * on Default. Fetched payloads go through saveFetchedNotes, which inserts the new notes and then
 * prunes stale rows for the same threads. When BaseActivity reports offline mode, create and
 * delete are written locally and handed to OfflineActionQueue instead of being sent.
 */
package com.teltador.app.repository

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.user.Note
import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.CreateNoteQueueItem
import com.teltador.app.helpers.queue.items.DeleteNoteQueueItem
import com.teltador.app.ui.activity.BaseActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteRepository private constructor() {

    companion object {
        private const val TAG = "[NoteRepository]"

        val instance by lazy { NoteRepository() }
    }

    /**
     * The DAO is resolved on first use, so the database instance is not touched until a note
     * operation runs.
     */
    private val mNoteDao by lazy { TeltadorDatabase.instance.noteDao() }

    /**
     * Failures are logged and swallowed, never rethrown, so callers carry on as if the insert
     * succeeded. Constraint violations and cancellations count only as warnings.
     */
    suspend fun insert(note: Note) {
        withContext(Dispatchers.IO) {
            try {
                mNoteDao.insert(note)
            } catch (e: Throwable) {
                if (e is SQLiteConstraintException) {
                    Logger.warn("$TAG", "[:insert] SQLiteConstraintException: ${e.localizedMessage}", e)
                } else if (e is CancellationException) {
                    Logger.warn("$TAG", "[:insert] CancellationException: ${e.localizedMessage}", e)
                } else {
                    Logger.error("$TAG", "[:insert] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    /**
     * Uses the same swallow-and-log policy as insert, applied to a single batch DAO call.
     */
    suspend fun insertAll(notes: List<Note>) {
        withContext(Dispatchers.IO) {
            try {
                mNoteDao.insertAll(notes)
            } catch (e: Throwable) {
                if (e is SQLiteConstraintException) {
                    Logger.warn("$TAG", "[:insertAll] SQLiteConstraintException: ${e.localizedMessage}", e)
                } else if (e is CancellationException) {
                    Logger.warn("$TAG", "[:insertAll] CancellationException: ${e.localizedMessage}", e)
                } else {
                    Logger.error("$TAG", "[:insertAll] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    /**
     * Any failure is logged as an error and not rethrown, so a failed prune leaves the stale rows
     * in place.
     */
    suspend fun deleteAll(notes: List<Note>) {
        withContext(Dispatchers.IO) {
            try {
                mNoteDao.deleteAll(notes)
            } catch (e: Throwable) {
                Logger.error("$TAG", "[:deleteAll] Exception: ${e.localizedMessage}", e)
            }
        }
    }

    /**
     * Each of these observables forwards the DAO's LiveData through emitSource, so later database
     * changes reach observers without another query.
     */
    fun getCountByThreadIdObservable(threadId: String): LiveData<Int?> = liveData<Int?>(Dispatchers.IO) {
        emitSource(mNoteDao.getCountByThreadIdObservable(threadId))
    }

    fun getAllObservable() : LiveData<List<Note>> = liveData(Dispatchers.IO) {
        emitSource(mNoteDao.getByUserIdObservable())
    }

    fun getAllByThreadIdObservable(threadId: String): LiveData<List<Note>> = liveData(Dispatchers.IO) {
        emitSource(mNoteDao.getAllByThreadIdObservable(threadId))
    }

    suspend fun getAll() : List<Note> = withContext(Dispatchers.IO) {
        mNoteDao.getByUserId()
    }

    /**
     * Returns the stored notes for every listed thread. saveFetchedNotes uses this result as its
     * set of candidates for deletion.
     */
    suspend fun getAllByThreadIds(threadIds: List<String>): List<Note>? =  withContext(Dispatchers.IO) {
        mNoteDao.getAllByThreadIds(threadIds)
    }

    /**
     * @see ThreadRepository.fetchThreadsData(threadIds: List<String>) instead
     */
    @Deprecated("Use ThreadRepository.instance.fetchThreadsData(threadIds: List<String>)")
    suspend fun fetchNotesByThreadId(threadId: String, userEmail: String? = null): Unit? =
        withContext(Dispatchers.Default) {
            // A null or empty email uses the shared instance and waits for sign-in. Any other
            // email builds a per-account service, and if that fails to build the response is null
            // and nothing is saved.
            val response: Response.AllNotesResponse? = when {
                userEmail == null || userEmail.isEmpty() -> {
                    Teltador.call(Endpoints::getNotes, Teltador.instance, threadId, awaitSignIn = true, retryLeft = 3)
                }
                else -> {
                    Teltador.createInstanceService(userEmail)?.let {
                        Teltador.call(Endpoints::getNotes, it, threadId, awaitSignIn = false, retryLeft = 3)
                    }
                }
            }

            response?.let { res ->
                if (res.allFieldAreNotNull()) {
                    // Payloads carry no thread id of their own, so each one is stamped with the
                    // requested thread before saving.
                    res.data.notes.map {
                        it.apply { this.threadId = threadId }
                    }.run {
                        saveFetchedNotes(this, listOf(threadId), userEmail)
                    }
                }
            }
        }

    suspend fun createNote(
        threadId: String,
        body: String,
        subject: String,
        sharedWith: List<String>,
        mentioned: List<String>,
        canBeEnqueued: Boolean = true,
        teltadorInstance: Teltador = Teltador.instance
    ): Unit? = withContext(Dispatchers.Default) {
        // The timestamp serves as the note's creation key and also seeds the offline placeholder
        // id.
        val key = System.currentTimeMillis()
        val userEmail = teltadorInstance.userEmail
        // The author is looked up by the instance's email, or else taken from the current user.
        // With neither, the call returns null and does nothing.
        val fakeNoteAuthor = (if (userEmail != null) {
            UserRepository.instance.getByEmail(userEmail)
        } else {
            CurrentUserRepository.instance.getCurrentUser()?.user
        }) ?: return@withContext null

        if (BaseActivity.isOfflineMode) {
            if (canBeEnqueued) {
                // Int addition wraps on overflow, so the id is only as distinct as the two hash
                // codes are. The same id goes to the queued action and the local placeholder,
                // which ties the two together.
                val keyString = (body.hashCode() + key.hashCode()).toString()
                OfflineActionQueue.enqueue(CreateNoteQueueItem(
                    keyString, threadId, body, subject, sharedWith, mentioned
                ))
                Note(
                    fakeNoteAuthor.email,
                    threadId, keyString, body, key, fakeNoteAuthor.email,
                    fakeNoteAuthor.firstName ?: "", fakeNoteAuthor.lastName ?: "",
                    fakeNoteAuthor.getPictureUrl(true)
                ).save()
            }

            // Offline mode always returns Unit, even when canBeEnqueued is false and nothing was
            // queued or saved.
            return@withContext Unit
        }

        // An empty sharedWith list is sent as null, while mentioned is always sent as given.
        Request.CreateNoteBody(
            Request.NoteBody(
                threadId, subject, body, key,
                fakeNoteAuthor.email,
                fakeNoteAuthor.getPictureUrl(true),
                fakeNoteAuthor.firstName, fakeNoteAuthor.lastName,
                sharedWith.takeIf { it.isNotEmpty() }, mentioned,
                Request.NoteParamsBody(true, 1, "from: ${fakeNoteAuthor.email} subject: $subject")
            )
        ).run {
            // The note is saved only when the response has every field set and carries a key, and
            // the server's key becomes the note id.
            Teltador.call(Endpoints::createNote, teltadorInstance,
                this, awaitSignIn = true, retryLeft = 3)?.takeIf { it.allFieldAreNotNull() }
            ?.data?.key?.let {
                Note(
                    fakeNoteAuthor.email,
                    threadId, it, note.body, key, fakeNoteAuthor.email,
                    fakeNoteAuthor.firstName ?: "", fakeNoteAuthor.lastName ?: "",
                    fakeNoteAuthor.getPictureUrl(true)
                ).save()
                // A credit is deducted only after a successful create and local save, never for
                // offline or failed attempts.
                Plan.removeCreditForFeature(Plan.FeatureName.NOTES)
            }
        }
        Unit
    }

    /**
     * A null id is ignored without error.
     */
    suspend fun deleteNoteFromId(noteId: String?) {
        withContext(Dispatchers.IO) {
            noteId?.let { mNoteDao.deleteNoteFromId(it) }
        }
    }

    /**
     * Runs fire-and-forget on GlobalScope. The returned Job is the caller's only way to wait on it
     * or cancel it.
     */
    fun deleteNote(
        threadId: String,
        noteId: String,
        canBeEnqueued: Boolean = true,
        teltadorInstance: Teltador = Teltador.instance
    ): Job = GlobalScope.launch(Dispatchers.Default) {
        // The local row goes first, so the note disappears from the UI whether or not the remote
        // call or the enqueue later succeeds.
        deleteNoteFromId(noteId)
        if (BaseActivity.isOfflineMode) {
            if (canBeEnqueued) {
                OfflineActionQueue.enqueue(DeleteNoteQueueItem(
                    threadId, noteId
                ))
            }

            return@launch
        }

        Teltador.call(Endpoints::deleteNote, teltadorInstance,
            threadId, noteId, awaitSignIn = true, retryLeft = 3)
    }

    suspend fun saveFetchedNotes(notePayloads: List<Response.NoteData>, threadIds: List<String>, userEmail: String? = null): Unit =
        withContext(Dispatchers.Default) {

        // An explicit email takes precedence over the signed-in user id. With neither, nothing is
        // saved or deleted.
        val userId = userEmail ?: Gapi.currentUserId() ?: return@withContext
        Note.buildFromPayloads(notePayloads, userId, null).run {
            // Existing rows are read before the insert so they can be compared against the fresh
            // set.
            val deletableNotes = getAllByThreadIds(threadIds)
            insertAll(this)
            // Any stored note for these threads that is absent, by equality, from the fetched list
            // is deleted. For example, stored A and B with fetched B and C results in B and C
            // being inserted and A being deleted.
            deleteAll(ArrayList<Note>().apply {
                    deletableNotes?.forEach {
                        if (!this@run.contains(it)) {
                            add(it)
                        }
                    }
            })
        }
    }
}
