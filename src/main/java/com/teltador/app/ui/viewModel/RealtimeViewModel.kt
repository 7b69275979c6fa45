/*
 * Keeps Firebase Realtime Database listeners for the signed-in user and applies incoming thread
 * changes to local repositories. Each start method resolves a hashed user id, builds a listener
 * and registers it through attachListener. attachListener records every registered listener,
 * including ones replaced on the same reference, so removeRealtimes can detach them all. The
 * handle methods take an assignment, status or tag change for one thread and return early when
 * there is no current user. Repository updates run on the IO dispatcher. onCleared detaches every
 * listener when the view model ends.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.PresenceRealtime
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.sharing.TicketTag
import com.teltador.app.helpers.Md5
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.TeamMemberRepository
import com.teltador.app.repository.ThreadAssignmentRepository
import com.teltador.app.repository.conversation.TicketActivityRepository
import com.teltador.app.repository.conversation.TicketTagRepository
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.getValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class RealtimeViewModel : ViewModel() {

    /**
     * Cached MD5 hash of the Gapi user id. It stays null, and is looked up again on the next call,
     * for as long as Gapi returns null.
     */
    private var userId: String? = null
    private var adminUserId: String? = null

    /**
     * Lazy, so the database instance is not requested until the first reference is built.
     */
    private val rootReference: DatabaseReference by lazy {
        FirebaseDatabase.getInstance().reference
    }

    // Attached listeners by reference, so they can all be detached when the view model is cleared
    val mRealtimes: MutableMap<DatabaseReference, ValueEventListener> = LinkedHashMap()

    // Listeners whose map entry was replaced by a later listener on the same reference
    private val mDisplacedRealtimes = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    private fun getReference(path: String) = rootReference.child(path)

    /**
     * Hashes the id only on the first successful lookup and returns the cached value after that. A
     * null result stops every start method from attaching anything.
     */
    private suspend fun getUserId(): String? = withContext(Dispatchers.Default) {
        if (userId == null) {
            Gapi.instance.getUserId()?.let { userId = Md5.encryption(it) }
        }
        userId
    }

    /**
     * Same caching as getUserId, but the source is the admin field of the current user's detail.
     * It is used only to build the presence path.
     */
    private suspend fun getAdminUserId(): String? = withContext(Dispatchers.Default) {
        if (adminUserId != null) {
            return@withContext adminUserId
        }
        CurrentUserRepository.instance.getCurrentUser()?.user?.detail?.admin?.let {
            adminUserId = Md5.encryption(it)
        }
        adminUserId
    }

    /**
     * Decodes each later snapshot to T. When skipFirstCall is true, the first onDataChange is
     * dropped; Firebase delivers that call with the current value right after the listener is
     * attached.
     */
    private inline fun <reified T> buildListener(skipFirstCall: Boolean = true, crossinline onChange: (T?) -> Unit): ValueEventListener =
        object : ValueEventListener {
            // Per-listener flag, so each listener built here skips its own first call once.
            private var ignore = true

            override fun onCancelled(error: DatabaseError) {}

            override fun onDataChange(snapshot: DataSnapshot) {
                if (ignore && skipFirstCall) {
                    ignore = false
                } else {
                    onChange(snapshot.getValue<T>())
                }
            }
        }

    /**
     * Shares one lock with removeRealtimes. put returns any listener already stored for the
     * reference, and that listener is moved to mDisplacedRealtimes so it can still be detached.
     * For example, calling startNoteRealtime twice stores the second listener in the map and moves
     * the first to the displaced list; both are removed later.
     */
    private suspend fun attachListener(reference: DatabaseReference, listener: ValueEventListener) {
        withContext(Dispatchers.IO) {
            synchronized(mRealtimes) {
                mRealtimes.put(reference, listener)?.let { mDisplacedRealtimes.add(reference to it) }
                reference.addValueEventListener(listener)
            }
        }
    }

    /**
     * Listens on the user's lastNote node for the given thread. Nothing is attached when no user
     * id can be resolved.
     */
    fun startNoteRealtime(threadId: String?) = viewModelScope.launch(Dispatchers.Default) {
        getUserId()?.let {
            attachListener(getReference("notes/$it/lastNote"), NoteRealtimeListener(true, this@RealtimeViewModel, this@RealtimeViewModel, threadId))
        }
    }

    fun startAllNotesRealtime() = viewModelScope.launch(Dispatchers.Default) {
        // Launches a second coroutine that attaches the note listener with a null thread id.
        startNoteRealtime(null)
    }

    fun startOpensRealtime(threadId: String?) = viewModelScope.launch(Dispatchers.Default) {
        getUserId()?.let {
            attachListener(getReference("tracked/$it/lastTracked"), OpensRealtimeListener(true, this@RealtimeViewModel, this@RealtimeViewModel, threadId))
        }
    }

    fun startAllOpensRealtime() = viewModelScope.launch(Dispatchers.Default) {
        startOpensRealtime(null)
    }

    /**
     * loadThread defaults to false here. startAllSharedThreadIdsRealtime passes null for the
     * thread and true for loadThread.
     */
    fun startSharedThreadIdRealtime(threadId: String?, loadThread: Boolean = false) = viewModelScope.launch(Dispatchers.Default) {
        getUserId()?.let {
            attachListener(getReference("realtime/sharedEmails/$it/item"), SharedThreadIdValueListener(true, this@RealtimeViewModel, this@RealtimeViewModel, threadId, loadThread))
        }
    }

    fun startAllSharedThreadIdsRealtime() = viewModelScope.launch(Dispatchers.Default) {
        startSharedThreadIdRealtime(null, true)
    }

    fun startAssignmentRealtime(threadId: String?, loadThread: Boolean = false) = viewModelScope.launch(Dispatchers.Default) {
        getUserId()?.let { userId ->
            attachListener(getReference("realtime/assignment/$userId/item"), AssignmentRealtimeListener(true, this@RealtimeViewModel, this@RealtimeViewModel, threadId, loadThread))
        }
    }

    fun startAllAssignmentsRealtime() = viewModelScope.launch(Dispatchers.Default) {
        startAssignmentRealtime(null, true)
    }

    /**
     * Does nothing when there is no current user; otherwise applies the assignee change on the IO
     * dispatcher.
     */
    suspend fun handleAssignmentRealtime(threadId: String, assigneeEmail: String?) {
        withContext(Dispatchers.Default) {
            val user = CurrentUserRepository.instance
                .getCurrentUser() ?: return@withContext
            getAssignmentRealtime(assigneeEmail, threadId)
        }
    }

    suspend fun handleStatusRealtime(threadId: String, statusName: String?) {
        withContext(Dispatchers.Default) {
            val user = CurrentUserRepository.instance
                .getCurrentUser() ?: return@withContext
            getStatusRealtime(statusName, threadId)
        }
    }

    suspend fun handleTagsRealtime(threadId: String, value: String?) {
        withContext(Dispatchers.Default) {
            val user = CurrentUserRepository.instance
                .getCurrentUser() ?: return@withContext
            getTagsRealtime(value, threadId)
        }
    }

    /**
     * Acts only when the thread has a stored assignment and assigneeEmail is non-null. If no team
     * member has that email, the saved assignee becomes null. The ticket activity for the thread
     * is fetched again after the save.
     */
    private suspend fun getAssignmentRealtime(assigneeEmail: String?, threadId: String) {
        withContext(Dispatchers.IO) {
            ThreadAssignmentRepository.getInstance().getByThreadId(threadId)?.let { threadAssignment ->
                if (assigneeEmail != null) {
                    val member = TeamMemberRepository.instance.getOfEmailAddress(assigneeEmail)
                    threadAssignment.apply {
                        assignee = member?.let { teamMember -> teamMember.toAssignee() }
                    }.save()
                    TicketActivityRepository.instance.fetchTicketActivity(threadId, 1)
                }
            }
        }
    }

    private suspend fun getStatusRealtime(statusName: String?, threadId: String) {
        withContext(Dispatchers.IO) {
            if (statusName != null) {
                // Matches the incoming name against each status id. A name that matches no status
                // is ignored.
                ThreadAssignment.TicketStatus.values().firstOrNull { it.id == statusName }?.let {
                    ThreadAssignmentRepository.getInstance().changeStatusOf(threadId, it, false)
                }
            }
        }
    }

    private suspend fun getTagsRealtime(value: String?, threadId: String) {
        withContext(Dispatchers.IO) {
            value?.let {
                // Strip the leading action keyword to get the tag name
                it.replace("^add |^remove ".toRegex(), "").let { tagName ->
                    var ticketTag: TicketTag? =
                        TicketTagRepository.instance.getByName(tagName)
                    // For a value of "add Urgent", tagName is "Urgent" and the tag is assigned to
                    // the thread. A missing tag triggers one full tag fetch and a second lookup;
                    // if it is still missing, nothing changes. A value that starts with neither
                    // keyword keeps its whole text as the name, and neither branch runs.
                    if (ticketTag == null) {
                        TicketTagRepository.instance.fetchAllTicketTags()
                        ticketTag = TicketTagRepository.instance.getByName(tagName)
                    }
                    ticketTag?.also { tag ->
                        if (value.startsWith("add")) {
                            ThreadAssignmentRepository.getInstance()
                                .assignOrCreateTicketTag(threadId, tag)
                        } else if (value.startsWith("remove")) {
                            ThreadAssignmentRepository.getInstance()
                                .unAssignTicketTag(threadId, tag)
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes false so the current presence list is delivered at once. If there is no admin id,
     * nothing is attached and null is returned. A null snapshot value reaches onChange as an empty
     * list.
     */
    suspend fun startPresenceRealtime(sharedEmailId: String, onChange: (List<PresenceRealtime>) -> Unit) = withContext(Dispatchers.Default) {
        val adminUserId = getAdminUserId() ?: return@withContext null
        // When an admin id exists, the result is the Unit returned by attachListener.
        attachListener(
            getReference("presence/sharedEmail/$adminUserId/group/$sharedEmailId"),
            PresenceValueListener(false, this@RealtimeViewModel, onChange)
        )
    }

    /**
     * Passes the current user's detail id, which is null when the user or any nested field is
     * missing.
     */
    fun startLiveFeedRealtime() = viewModelScope.launch(Dispatchers.Default) {
        getUserId()?.let { userId ->
            attachListener(getReference("realtime/livefeed/$userId/lastItem"), LiveFeedRealtimeListener(true, this@RealtimeViewModel, this@RealtimeViewModel, CurrentUserRepository.instance.getCurrentUser()?.user?.detail?.id))
        }
    }

    /**
     * Detaches both the mapped listeners and the displaced ones. The lock is shared with
     * attachListener, so the collections are not changed while they are being iterated.
     */
    fun removeRealtimes() {
        synchronized(mRealtimes) {
            mRealtimes.entries.forEach { it.key.removeEventListener(it.value) }
            mDisplacedRealtimes.forEach { it.first.removeEventListener(it.second) }
        }
    }

    /**
     * Listeners are removed before the parent clears the view model.
     */
    override fun onCleared() {
        removeRealtimes()
        super.onCleared()
    }

    companion object {
        private const val TAG = "[RealtimeViewModel]"
    }
}
