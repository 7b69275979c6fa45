/*
 * Gives the toolbar the current user's settings and the assignment of one chosen thread. Settings
 * are fetched lazily on first read; each thread id that is set swaps the assignment stream to a
 * new repository query, dropping the old one.
 */
package com.teltador.app.ui.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.repository.ThreadAssignmentRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ToolbarActionViewModel : ViewModel() {

    val settingsLiveData: LiveData<Settings> by lazy {
        SettingsRepository.instance.getOfCurrentUserObservable()
    }

    private val mThreadIdInput = MutableLiveData<String>()

    val threadAssignmentLiveData: LiveData<ThreadAssignment> = Transformations.switchMap(mThreadIdInput) { threadId ->
        ThreadAssignmentRepository.getInstance().getByThreadIdObservable(threadId)
    }

    /**
     * Returns the job so callers can wait until the id has been set on the main dispatcher.
     */
    fun setThreadId(threadId: String): Job {
        return viewModelScope.launch(Dispatchers.Main) { mThreadIdInput.value = threadId }
    }
}
