/*
 * Assigns the first of the dialog's threads to one team member, or to nobody. onCreate preselects
 * the current assignee. onViewCreated gives the share view model the thread id, and each emitted
 * list of shared users narrows which members may be chosen. done() stores the selection through
 * the assignment repository before running the parent's done(). Any threads after the first are
 * ignored.
 */
package com.teltador.app.ui.dialog.sharing

import android.os.Bundle
import android.view.View
import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.apis.model.sharing.SharedEmailUser
import com.teltador.app.repository.ThreadAssignmentRepository
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.TeltadorApplication.GAScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AssignDialog : SelectTeamMembersDialog() {

    init {
        title = R.string.assign
        // Single selection means at most one member is read in done().
        mTeamMemberAdapter.isSingleSelection = true
        allowMe = true
        addAnyone = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mShareViewModel.viewModelScope.launch(Dispatchers.Default) {
            val thread = threads.firstOrNull() ?: return@launch

            // The thread's own assignee wins, and the repository lookup by thread id runs only
            // when it is null.
            val assignee = thread.assignee ?: ThreadAssignmentRepository.getInstance().getByThreadId(thread.id)?.assignee
            assignee?.email?.let {
                mTeamMemberAdapter.setTeamMemberSelected(listOf(it), updateAdapter = false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        threads.firstOrNull()?.id?.let { mShareViewModel.setThreadId(it) }
        mShareViewModel.sharedEmailUserLiveData.observe(viewLifecycleOwner) { sharedEmailUsersChange(it) }
    }

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(GAScreen.AssignDialog)
        super.onResume()
    }

    private fun sharedEmailUsersChange(sharedEmailUsers: List<SharedEmailUser>?) = mShareViewModel.viewModelScope.launch(Dispatchers.Default) {
        // A null or empty list leaves the allowed emails as they were, so it never clears them.
        if (!sharedEmailUsers.isNullOrEmpty()) {
            mShareViewModel.setAllowedTeamMemberEmails(sharedEmailUsers.map { it.userEmail })
        }
    }

    override fun done(): Job = mShareViewModel.viewModelScope.launch(Dispatchers.Default) {
        threads.firstOrNull()?.let { thread ->
            // A selected member without an email counts as no assignee
            val assignee = mTeamMemberAdapter.getSelectedTeamMembers().firstOrNull()?.let {
                if (it.email.isNullOrEmpty()) null else it
            }

            // A selection with an empty email, or no selection at all, is passed here as a null
            // assignee.
            ThreadAssignmentRepository.getInstance().assign(thread.copy(), assignee)

            super.done()
        } ?: super.done()
    }

}
