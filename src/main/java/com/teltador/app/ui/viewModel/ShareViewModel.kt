/*
 * Drives a share screen by exposing the users a thread is already shared with, a team member list
 * for picking recipients, and the share action. The thread id input selects which repository list
 * of shared users is observed. A mediator merges every team member with an optional allow-list of
 * emails into a filtered, sorted list, recomputed on a background job that replaces the previous
 * one. Sharing creates default thread assignments and then shares each thread with each selected
 * member.
 */
package com.teltador.app.ui.viewModel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.sharing.SharedEmailUser
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.repository.ShareRepository
import com.teltador.app.repository.TeamMemberRepository
import com.teltador.app.repository.ThreadAssignmentRepository
import com.teltador.app.repository.conversation.SharedEmailUserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShareViewModel: ViewModel() {
    private val mThreadIdInput = MutableLiveData<String>()
    /**
     * Each new thread id swaps in a fresh repository LiveData, so observers only see the list for
     * the latest id.
     */
    val sharedEmailUserLiveData: LiveData<List<SharedEmailUser>> = Transformations.switchMap(mThreadIdInput){inputs ->
        SharedEmailUserRepository.instance.buildSharedEmailUserLiveData(inputs)
    }

    /**
     * Starts empty, which the update treats as not ready and skips; null instead means every team
     * member is allowed.
     */
    private val mAllowedTeamMemberEmailsLiveData = MutableLiveData<List<String>>(listOf())

    private val mTeamMembersLiveData = TeamMemberRepository
        .instance
        .getAllObservable()

    val teamMembersMediatorLiveData = MediatorLiveData<List<TeamMember>>()

    private var mUpdateJob: Job? = null

    init {
        teamMembersMediatorLiveData.addSource(mTeamMembersLiveData) { v ->
            updateTeamMembersMediatorLiveData(teamMembers = v)
        }
        teamMembersMediatorLiveData.addSource(mAllowedTeamMemberEmailsLiveData) { v ->
            updateTeamMembersMediatorLiveData(allowedTeamMemberEmails = v)
        }
    }

    fun setThreadId(threadId: String) {
        mThreadIdInput.value = threadId
    }

    /**
     * LiveData values are set on Main here; the equality check avoids waking the mediator with an
     * unchanged list.
     */
    suspend fun setAllowedTeamMemberEmails(emails: List<String>?) = withContext(Dispatchers.Main) {
        if (mAllowedTeamMemberEmailsLiveData.value != emails) {
            mAllowedTeamMemberEmailsLiveData.value = emails
        }
    }

    /**
     * Each source passes only its own new value, and the other argument falls back to its
     * LiveData's current value.
     */
    private fun updateTeamMembersMediatorLiveData(
        teamMembers: List<TeamMember>? = mTeamMembersLiveData.value,
        allowedTeamMemberEmails: List<String>? = mAllowedTeamMemberEmailsLiveData.value
    ) = GlobalScope.launch(Dispatchers.Default) {

        // An empty allow-list posts nothing, so the last published list stays visible.
        if (teamMembers == null || allowedTeamMemberEmails?.isEmpty() == true) {
            return@launch
        }

        val currentUserEmail = Gapi.currentUserId()

        val filteredTeamMembers = teamMembers.filter { teamMember ->
            if (allowedTeamMemberEmails == null) {
                return@filter true
            }

            allowedTeamMemberEmails.contains(teamMember.email)
        }

        // The current user is listed first
        val sortedTeamMembers = filteredTeamMembers.sortedBy { teamMember ->
            if (teamMember.email == currentUserEmail) { "0" } else teamMember.email
        }

        // The previous job is cancelled whenever a new one starts, so an older run should not
        // overwrite a newer list.
        withContext(Dispatchers.Main) { teamMembersMediatorLiveData.value = sortedTeamMembers }
    }.also { mUpdateJob?.cancel(); mUpdateJob = it }

    fun share(
        context: Context?,
        threads: List<Thread>,
        membersSelected: List<TeamMember>
    ) = GlobalScope.launch(Dispatchers.Default) {
        // Without a context no subject can be resolved, so nothing is assigned or shared.
        if (context == null) {
            return@launch
        }

        val threadAssignmentRepository = ThreadAssignmentRepository.getInstance()

        // Default assignments for all threads are created before any share call.
        threadAssignmentRepository.createDefaultFromThreadIds(
            threads.map { it.id }
        )

        threads.forEach { thread ->
            val subject = thread.lastMessage?.getSubject(context)
                ?: context.getString(R.string.no_subject)

            // One share call per thread and member pair: 2 threads and 3 members give 6 calls.
            membersSelected.forEach { teamMember ->
                ShareRepository.instance.share(
                    thread.id,
                    subject,
                    teamMember.email
                )
            }
        }
    }

    companion object {
        private const val TAG = "[ShareViewModel]"
    }
}
