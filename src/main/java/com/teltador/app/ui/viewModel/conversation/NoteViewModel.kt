/*
 * Exposes one conversation thread's notes and shared email users, plus the team member list, as
 * LiveData for the UI, and runs note creation and current-user lookup on the Default dispatcher.
 * The thread id enters through setThreadId, and the two thread-based streams switch to that
 * thread's repository source whenever it changes. The team member list does not depend on the
 * thread. Until setThreadId has been called, the notes and shared user streams emit nothing.
 */
package com.teltador.app.ui.viewModel.conversation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.teltador.app.apis.model.sharing.SharedEmailUser
import com.teltador.app.apis.model.user.Note
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.apis.model.user.User
import com.teltador.app.repository.CurrentUserRepository
import com.teltador.app.repository.NoteRepository
import com.teltador.app.repository.TeamMemberRepository
import com.teltador.app.repository.conversation.SharedEmailUserRepository
import com.teltador.app.ui.viewModel.RealtimeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NoteViewModel : RealtimeViewModel() {

  private val threadIdInput: MutableLiveData<String> = MutableLiveData()

  /**
   * This assigns through value, which LiveData only allows on the main thread; use postValue if
   * this ever has to be called from a background thread.
   */
  fun setThreadId(threadId: String) {
    threadIdInput.value = threadId
  }

  val teamMembersLiveData: LiveData<List<TeamMember>> =
    TeamMemberRepository.instance.getAllObservable(false)

  /**
   * Each new thread id drops the observer on the previous thread's repository LiveData, so only
   * the latest thread's notes reach the UI.
   */
  val notesLiveData: LiveData<List<Note>> = Transformations.switchMap(threadIdInput) { threadId ->
    NoteRepository.instance.getAllByThreadIdObservable(threadId)
  }

  val sharedEmailUsersLiveData: LiveData<List<SharedEmailUser>> =
    Transformations.switchMap(threadIdInput) { threadId ->
      SharedEmailUserRepository.instance.buildSharedEmailUserLiveData(threadId)
    }

  suspend fun createNote(
    threadId: String, body: String, subject: String, sharedWith: List<String>,
    mentioned: List<String>
  ) = withContext(Dispatchers.Default) {
    NoteRepository.instance.createNote(threadId,body, subject, sharedWith,mentioned)
  }


  suspend fun getCurrentUser(): User? {
    return withContext(Dispatchers.Default){
      // This yields null when the repository has no current user, as well as when that user has no
      // user object.
      CurrentUserRepository.instance.getCurrentUser()?.user
    }
  }

  companion object {
    private const val TAG = "[NoteViewModel]"
  }
}
