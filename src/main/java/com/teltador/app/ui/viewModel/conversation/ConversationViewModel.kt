package com.teltador.app.ui.viewModel.conversation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.PresenceRealtime
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.sharing.TicketActivity
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.helpers.queue.SimpleQueue
import com.teltador.app.repository.NoteRepository
import com.teltador.app.repository.PresenceRepository
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.ShareRepository
import com.teltador.app.repository.TeamMemberRepository
import com.teltador.app.repository.ThreadAssignmentRepository
import com.teltador.app.repository.conversation.TicketActivityRepository
import com.teltador.app.repository.conversation.TicketTagRepository
import com.teltador.app.repository.thread.MessageRepository
import com.teltador.app.repository.thread.OpensRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.repository.thread.TrackerRepository
import com.teltador.app.ui.viewModel.RealtimeViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConversationViewModel : RealtimeViewModel() {
    companion object {
        private const val TAG = "[ConversationViewModel]"
    }

    // queue system in order to sync data to the server.
    private val mQueue = SimpleQueue().apply { setScope(GlobalScope) }

    /**
     * Starts as null until the first realtime update arrives.
     */
    val presenceLiveData = MutableLiveData<List<PresenceRealtime>>(null)

    private val mThreadIdInput = MutableLiveData<String>()
    // live data for thread object.
    val threadLiveData: LiveData<Thread> = Transformations.switchMap(mThreadIdInput) { threadId ->
        ThreadRepository.instance.getByIdObservable(threadId)
    }
    // live data for thread assignee object.
    val threadAssignmentLiveData: LiveData<ThreadAssignment> =
        Transformations.switchMap(mThreadIdInput) { threadId ->
            ThreadAssignmentRepository.getInstance().getByThreadIdObservable(threadId)
        }
    // live data for message list (replies) object.
    val messageLiveData: LiveData<List<Message>> = Transformations.switchMap(mThreadIdInput) { threadId ->
        MessageRepository.getInstance().getMessagesByThreadIdObservable(threadId)
    }
    // live data for notes count object.
    val notesCountLiveData: LiveData<Int> = Transformations.switchMap(mThreadIdInput) { threadId ->
        NoteRepository.instance.getCountByThreadIdObservable(threadId)
    }
    // live data for opens count object.
    val opensCountLiveData: LiveData<Int> = Transformations.switchMap(mThreadIdInput) { threadId ->
        OpensRepository.instance.getCountByThreadIdObservable(threadId)
    }
    // live data for the last ticket activity operated as status operator object.
    val lastStatusTicketActivityLiveData: LiveData<TicketActivity> =
        Transformations.switchMap(mThreadIdInput) { threadId ->
            TicketActivityRepository.instance.getLastStatusTicketActivityLiveData(threadId)
        }

    /**
     * set the threadId to search for specific thread.
     * @param threadId
     */
    fun setThreadId(threadId: String) {
        // Uses setValue, so this must be called on the main thread. Each new id switches every
        // thread-based LiveData above to that thread's source.
        mThreadIdInput.value = threadId
    }

    /**
     * start presence realtime for the shared email of the given thread.
     */
    private var mPresenceJob: Job? = null

    fun startPresenceRealtime(threadId: String): Job = viewModelScope.launch(Dispatchers.Default) {
        val sEmailId = ShareRepository.instance.tryToConvertThreadIdToSharedEmailId(threadId)
        // A thread that cannot be converted to a shared email starts no realtime, and
        // presenceLiveData keeps its last value.
        if (sEmailId != null) {
            startPresenceRealtime(sEmailId) {
                    presences ->
                // Only the latest snapshot is published; an older one still being built is cancelled.
                mPresenceJob?.cancel()
                mPresenceJob = viewModelScope.launch(Dispatchers.Default) {
                    // Keeps one presence per user and action, keyed on the two strings joined. For
                    // example, two entries for the same user and action collapse into one.
                    val realtimePresences = presences.distinctBy {
                            p -> p.userOrigin + p.action
                    }.filter {
                            // Drops the current user's own presence, so only other users are
                            // shown.
                            p -> p.userOrigin != Gapi.instance.getUserId()
                    }
                    realtimePresences.forEach { pr ->
                        val tm = TeamMemberRepository.instance.getOfEmailAddress(pr.userOrigin)
                        // Team members not found keep whatever name and picture the presence
                        // already had.
                        tm?.let {
                            pr.userDisplayName = it.displayName
                            pr.userPictureUrl = it.photoUrl
                        }
                    }
                    // LiveData.value may only be set on the main thread.
                    withContext(Dispatchers.Main) {
                        presenceLiveData.value = realtimePresences
                    }
                }
            }
        }
    }

    /**
     * @return settings of current profile.
     */
    suspend fun getSettings() = withContext(Dispatchers.Default) {
        SettingsRepository.instance.getOfCurrentUser()
    }

    /**
     * load the full thread.
     */
    fun loadFullThread(threadId: String) = viewModelScope.launch(Dispatchers.Default) {
        ThreadRepository.instance.fetchFullThread(threadId)
    }

    /**
     * fetch ticket activities.
     */
    fun fetchTicketActivities(threadId: String) = viewModelScope.launch(Dispatchers.Default) {
        TicketActivityRepository.instance.fetchTicketActivity(threadId)
    }

    /**
     * @return the current opens count from tracker storage.
     */
    suspend fun getOpensCountFromTracker(threadId: String) = withContext(Dispatchers.Default) {
        TrackerRepository.instance.getOpensCountForThreadId(threadId)
    }

    /**
     * register user presence to be visible from other users.
     */
    fun registerPresence(threadId: String?) = viewModelScope.launch(Dispatchers.Default) {
        PresenceRepository.instance.registerViewingPresence(threadId)
    }

    /**
     * remove user presence.
     */
    fun removePresence(threadId: String?) = GlobalScope.launch(Dispatchers.Default) {
        PresenceRepository.instance.removeViewingPresence(threadId)
    }

    /**
     * fetch data for a threadId.
     */
    fun fetchThreadData(threadId: String) =
        viewModelScope.launch(Dispatchers.Default) {
        ThreadRepository.instance.fetchThreadsData(listOf(threadId))
    }

    /**
     * untag given tagId from the given threadId.
     */
    fun unTagConversation(threadId: String, tagId: String) =
        GlobalScope.launch(Dispatchers.Default) {
            // The local assignment is updated before the server call is queued. If the tag is not
            // found locally, only the queued server call runs.
            TicketTagRepository.instance.getByTagId(tagId)?.let {
                ThreadAssignmentRepository.getInstance().unAssignTicketTag(threadId, it)
            }
            mQueue.enqueue {
                TicketTagRepository.instance.unTagConversation(threadId, tagId)
            }
        }

    /**
     * assign a status for a given threadId.
     */
    fun changeTicketStatus(threadId: String, status: ThreadAssignment.TicketStatus) =
        GlobalScope.launch(Dispatchers.Default) {
            ThreadAssignmentRepository.getInstance().changeStatusOf(threadId, status)
        }
}
