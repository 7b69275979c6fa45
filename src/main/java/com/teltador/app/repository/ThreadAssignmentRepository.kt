/*
 * Stores thread assignments and runs the ticket actions built on them. Reads go through a lazily
 * created DAO on the IO dispatcher, either as one-off suspend lookups or as LiveData that forwards
 * the DAO's own observable source. Writes catch and log every throwable instead of rethrowing it.
 * Status changes and assignments share one order of steps: read the current assignment, change and
 * save it, call the server-side helper, then refresh the thread using the assignment as it was
 * before the change. assignThread runs detached in GlobalScope, so its caller only receives a Job.
 */
package com.teltador.app.repository

import android.database.sqlite.SQLiteConstraintException
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.sharing.TicketTag
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.database.dao.sharing.ThreadAssignmentDao
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.conversation.TicketActivityRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * There is one shared instance, reached through getInstance, although the internal constructor
 * still lets code in the same module create others.
 */
class ThreadAssignmentRepository internal constructor() {

    companion object {
        private const val TAG = "[ThreadAssignmentRepository]"

        /**
         * Built on first access by DefaultRepositoryFactory. Because lazy defaults to synchronized
         * mode, every later call returns that same object, even across threads.
         */
        private val mInstance by lazy(DefaultRepositoryFactory)
        fun getInstance(): ThreadAssignmentRepository {
            return mInstance
        }
    }

    /**
     * The provider is not called until the first query or write needs the DAO.
     */
    private val mThreadAssignmentDao: ThreadAssignmentDao by lazy { ThreadAssignmentDaoProvider() }

    suspend fun insertAll(threadAssignments: List<ThreadAssignment>) {

        withContext(Dispatchers.IO) {
            // Failures are logged and swallowed, so the caller gets no signal that the rows were
            // not written. Constraint violations and cancellations are logged as warnings, and
            // anything else as an error.
            try {
                mThreadAssignmentDao.insertAll(threadAssignments)
            }catch (e: Throwable) {
                when(e) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:insertAll] SQLiteConstraintException: ${e.localizedMessage}", e)
                    is CancellationException -> Logger.warn(TAG, "[:insertAll] CancellationException: ${e.localizedMessage}", e)
                    else -> Logger.error(TAG, "[:insertAll] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    suspend fun insert(threadAssignment: ThreadAssignment) {

        withContext(Dispatchers.IO) {
            try {
                mThreadAssignmentDao.insert(threadAssignment)
            }catch (e: Throwable) {
                when(e) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:insert] SQLiteConstraintException: ${e.localizedMessage}", e)
                    is CancellationException -> Logger.warn(TAG, "[:insert] CancellationException: ${e.localizedMessage}", e)
                    else -> Logger.error(TAG, "[:insert] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    suspend fun insertIfDontExist(threadAssignment: ThreadAssignment) {

        withContext(Dispatchers.IO) {
            try {
                mThreadAssignmentDao.insertIfDontExist(threadAssignment)
            }catch (e: Throwable) {
                // Unlike insert and insertAll, the two warning branches here pass no throwable, so
                // only the message is logged.
                when(e) {
                    is SQLiteConstraintException -> Logger.warn(TAG, "[:insertIfDontExist] SQLiteConstraintException: ${e.localizedMessage}")
                    is CancellationException -> Logger.warn(TAG, "[:insertIfDontExist] CancellationException: ${e.localizedMessage}")
                    else -> Logger.error(TAG, "[:insertIfDontExist] Exception: ${e.localizedMessage}", e)
                }
            }
        }
    }

    /**
     * Returns null when no assignment is stored for the id. threadIdIsShared treats that null as
     * meaning the thread is not shared.
     */
    suspend fun getByThreadId(threadId: String): ThreadAssignment? {

        return withContext(Dispatchers.IO) {
            mThreadAssignmentDao.getOfThreadId(threadId)
        }
    }

    fun getByThreadIdObservable(threadId: String): LiveData<ThreadAssignment?> {
        // emitSource keeps forwarding every change from the DAO's LiveData, so observers receive
        // updates after the first value.
        return liveData(context = Dispatchers.IO) {
            emitSource(mThreadAssignmentDao.getByThreadIdObservable(threadId))
        }
    }

    fun getAllObservable(): LiveData<List<ThreadAssignment>> {
        return liveData(context = Dispatchers.IO) {
            emitSource(mThreadAssignmentDao.getAllOfUserIdObservable())
        }
    }

    fun threadAssignmentLiveData(threadId: String): LiveData<ThreadAssignment> {
        return liveData(context = Dispatchers.IO) {
            emitSource(mThreadAssignmentDao.getOfThreadIdObservable(threadId))
        }
    }

    /**
     * When the thread has no stored assignment, nothing changes and null is returned. Otherwise
     * the tag is added, the assignment saved, and the same object returned.
     */
    suspend fun assignOrCreateTicketTag(threadId: String, ticketTag: TicketTag): ThreadAssignment? {
        return withContext(Dispatchers.Default) {
            val threadAssignment = getByThreadId(threadId)
            threadAssignment?.apply {
                addTag(ticketTag)
                save()
            }
            threadAssignment
        }
    }

    /**
     * Mirrors assignOrCreateTicketTag: a missing assignment gives null, otherwise the tag is
     * removed and the assignment saved.
     */
    suspend fun unAssignTicketTag(threadId: String, ticketTag: TicketTag): ThreadAssignment? {

        return withContext(Dispatchers.Default) {
            val threadAssignment = getByThreadId(threadId)
            threadAssignment?.apply {
                removeTag(ticketTag)
                save()
            }
            threadAssignment
        }
    }

    suspend fun fetchThreadsData(threadIds: List<String>, settings: Settings? = null) {

        withContext(Dispatchers.Default) {
            fetchThreadsDataBody(threadIds, settings)
        }
    }

    suspend fun saveFetchedThreadAssignments(payloads: List<Response.ConversationSharingData>) {

        withContext(Dispatchers.Default) {
            saveFetchedThreadAssignmentsBody(payloads)
        }
    }

    /**
     * The argument order changes on the way through: updateTicketStatusBody takes teltadorInstance
     * before canBeEnqueued.
     */
    suspend fun updateTicketStatus(
        threadId: String,
        status: ThreadAssignment.TicketStatus,
        canBeEnqueued: Boolean = true,
        teltadorInstance: Teltador = Teltador.instance
    ) {

        withContext(Dispatchers.Default) {
            updateTicketStatusBody(
                threadId,
                status,
                teltadorInstance,
                canBeEnqueued
            )
        }
    }

    suspend fun changeStatusOf(
        threadId: String,
        status: ThreadAssignment.TicketStatus,
        updateApi: Boolean = true
    ) {
        withContext(Dispatchers.Default) {
            // The assignment is read before the status is written, so the pre-change copy can be
            // passed to updateThreadAfterTicketingAction.
            val oldThreadAssignment = getByThreadId(threadId)
            // The status becomes two flags: CLOSED gives (true, false), PENDING gives (false,
            // true), and OPEN or any other status gives (false, false).
            mThreadAssignmentDao.updateStatusOf(
                threadId,
                status == ThreadAssignment.TicketStatus.CLOSED,
                status == ThreadAssignment.TicketStatus.PENDING
            )
            // When updateApi is false, only the local row, the activity entry and the thread
            // refresh happen.
            if(updateApi) updateTicketStatus(threadId, status)
            TicketActivityRepository.instance.createTicketActivity(threadId, status)
            // Runs only if an assignment existed before the change.
            oldThreadAssignment?.let { updateThreadAfterTicketingAction(threadId, it) }
            // The activity fetch comes last, 500 ms after the local status, activity and thread
            // updates.
            delay(500)
            TicketActivityRepository.instance.fetchTicketActivity(threadId, 1)
        }
    }

    /**
     * This and openTicket both go through changeStatusOf with updateApi left at true.
     */
    suspend fun closeTicket(threadId: String) {

        withContext(Dispatchers.Default) {
            changeStatusOf(threadId, ThreadAssignment.TicketStatus.CLOSED)
        }
    }

    suspend fun openTicket(threadId: String) {

        withContext(Dispatchers.Default) {
            changeStatusOf(threadId, ThreadAssignment.TicketStatus.OPEN)
        }
    }

    suspend fun assign(thread: Thread, teamMember: TeamMember?) {

        withContext(Dispatchers.Default) {
            // If there is no current user id, the whole assignment is skipped without any error.
            val assignedBy = Gapi.currentUserId() ?: return@withContext
            val oldThreadAssignment = getByThreadId(thread.id)
            // The assignee is set on the clone rather than on oldThreadAssignment, which is passed
            // later as the prior state. With no stored assignment, a new one is built with the
            // current user as assignedBy, both flags false and no tags.
            val threadAssignment = oldThreadAssignment?.clone()?.apply {
                assignee = teamMember?.toAssignee()
            } ?: ThreadAssignment(assignedBy, thread.id, false, false, teamMember?.toAssignee(), listOf(), "assignment")
            threadAssignment.save()
            // Updates the caller's Thread object in place, so it shows the new assignee without
            // being reloaded.
            thread.assignee = threadAssignment.assignee
            // A null teamMember is sent as an empty email. The returned Job is not awaited, so
            // assign can return before this call finishes.
            assignThread(threadId = thread.id, teamMemberEmail = teamMember?.email ?: "")
            oldThreadAssignment?.let { updateThreadAfterTicketingAction(thread, threadAssignment, it) }
        }
    }

    /**
     * Runs in GlobalScope, so the work does not belong to the caller's coroutine and is not
     * cancelled with it. The caller can join or cancel it through the returned Job.
     */
    fun assignThread(
        threadId: String,
        teamMemberEmail: String,
        canBeEnqueued: Boolean = true,
        teltadorInstance: Teltador = Teltador.instance
    ): Job = GlobalScope.launch(Dispatchers.Default) {

        assignThreadBody(
            threadId,
            teamMemberEmail,
            teltadorInstance,
            canBeEnqueued
        )
    }

    /**
     * This overload works from the thread id alone, while the one below uses the Thread object and
     * the new assignment as well.
     */
    private suspend fun updateThreadAfterTicketingAction(threadId: String, oldThreadAssignment: ThreadAssignment) {
        withContext(Dispatchers.Default) { updateThreadAfterTicketingActionById(threadId, oldThreadAssignment) }
    }

    private suspend fun updateThreadAfterTicketingAction(
        thread: Thread,
        newThreadAssignment: ThreadAssignment,
        oldThreadAssignment: ThreadAssignment
    ) {
        withContext(Dispatchers.Default) { updateThreadAfterTicketingActionOf(newThreadAssignment, oldThreadAssignment, thread) }
    }

    /**
     * The local store is checked first, and the fetch runs only if nothing is there. A second
     * lookup then decides the result: if the fetch stored nothing for the id, the answer is false.
     */
    suspend fun threadIdIsShared(threadId: String): Boolean {

        return withContext(Dispatchers.Default) {
            if(getByThreadId(threadId) != null) return@withContext true
            fetchThreadsData(listOf(threadId))
            getByThreadId(threadId) != null
        }
    }

    /**
     * Switches to the Default dispatcher and hands the whole list to
     * createDefaultFromThreadIdsBody.
     */
    suspend fun createDefaultFromThreadIds(threadIds: List<String>) {

        withContext(Dispatchers.Default) {
            createDefaultFromThreadIdsBody(threadIds)
        }
    }
}
