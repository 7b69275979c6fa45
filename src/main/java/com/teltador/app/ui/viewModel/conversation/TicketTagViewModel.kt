/*
 * Holds the tagging state for one conversation thread: the id given to setThreadId drives
 * threadAssignmentLiveData, and loadData refreshes the list behind ticketTagLiveData. Tag changes
 * run on Dispatchers.Default and update the thread assignment repository first, then pass the
 * ticket tag repository call to mQueue. Creating a tag runs every step in order in one coroutine
 * and ends by re-fetching the thread and the tag list.
 */
package com.teltador.app.ui.viewModel.conversation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.sharing.TicketTag
import com.teltador.app.helpers.queue.SimpleQueue
import com.teltador.app.repository.ThreadAssignmentRepository
import com.teltador.app.repository.conversation.TicketTagRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TicketTagViewModel : ViewModel() {

    private val threadIdInput = MutableLiveData<String>()
    /**
     * The queue is given GlobalScope as its scope, not viewModelScope.
     */
    internal val mQueue = SimpleQueue().apply { setScope(GlobalScope) }

    /**
     * switchMap re-subscribes whenever a new id is set and drops the previous thread's source;
     * nothing is emitted until setThreadId is first called.
     */
    val threadAssignmentLiveData: LiveData<ThreadAssignment> = Transformations.switchMap(threadIdInput) { threadId ->
        ThreadAssignmentRepository.getInstance().getByThreadIdObservable(threadId)
    }

    fun setThreadId(threadId: String) {
        threadIdInput.value = threadId
    }

    val ticketTagLiveData: LiveData<List<TicketTag>> by lazy {
        TicketTagRepository.instance.ticketTagObservable()
    }

    fun loadData(): Job = viewModelScope.launch(Dispatchers.Default) {
        TicketTagRepository.instance.fetchAllTicketTags()
    }

    fun assignTicketTag(threadId: String, tagName: String): Job = viewModelScope.launch(Dispatchers.Default) {
        // Assign locally first, then queue the repository call
        TicketTagRepository.instance.getByName(tagName)?.let {
            ThreadAssignmentRepository.getInstance().assignOrCreateTicketTag(threadId, it)
        }
        mQueue.enqueue {
            TicketTagRepository.instance.assignOrCreateTag(threadId, tagName)
        }
    }

    fun createAndAssignTicketTag(threadId: String, tagName: String): Job =
        viewModelScope.launch(Dispatchers.Default) {
            // When currentUserId returns null, the coroutine ends without making any change.
            val currentUserId = Gapi.currentUserId() ?: return@launch
            val ticketTag = TicketTag(currentUserId, "-", tagName, "-")
            TicketTagRepository.instance.insert(ticketTag)
            ThreadAssignmentRepository.getInstance().assignOrCreateTicketTag(threadId, ticketTag)
            TicketTagRepository.instance.assignOrCreateTag(threadId, tagName)
            ThreadAssignmentRepository.getInstance().fetchThreadsData(listOf(threadId))
            TicketTagRepository.instance.fetchAllTicketTags()
        }

    fun unTagConversation(threadId: String, tagName: String): Job =
        viewModelScope.launch(Dispatchers.Default) {
            // An unknown name ends the coroutine here, so neither the local removal nor the queued
            // call happens.
            val ticketTag = TicketTagRepository.instance.getByName(tagName) ?: return@launch
            ThreadAssignmentRepository.getInstance().unAssignTicketTag(threadId, ticketTag)
            mQueue.enqueue {
                TicketTagRepository.instance.unTagConversation(threadId, ticketTag.tagId)
            }
        }
}
