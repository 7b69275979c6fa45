/*
 * Holds one thread's ticket activity history for a dialog. Nothing is emitted until setThreadId
 * supplies an id; after that, the repository's LiveData for that id is observed.
 */
package com.teltador.app.ui.viewModel.conversation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.teltador.app.apis.model.sharing.TicketActivity
import com.teltador.app.repository.conversation.TicketActivityRepository

class ConversationHistoryDialogViewModel : ViewModel() {

    private val threadIdInput = MutableLiveData<String>()

    /**
     * switchMap stops observing the previous thread's LiveData when a new id is set, so only the
     * latest thread's activities reach observers.
     */
    val buildTicketActivitiesLiveData: LiveData<List<TicketActivity>> = Transformations.switchMap(threadIdInput) { threadId ->
        TicketActivityRepository.instance.buildTicketActivityLiveData(threadId)
    }

    fun setThreadId(threadId: String) {
        threadIdInput.value = threadId
    }
}
