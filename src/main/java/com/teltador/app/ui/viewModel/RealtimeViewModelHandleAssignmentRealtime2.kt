package com.teltador.app.ui.viewModel

import com.teltador.app.repository.TeamMemberRepository
import com.teltador.app.repository.ThreadAssignmentRepository
import com.teltador.app.repository.conversation.TicketActivityRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RealtimeViewModel.handleAssignmentRealtime(assigneeEmail: String?, threadId: String) {
    withContext(Dispatchers.IO) {
        // Nothing changes for threads with no local assignment or for a null email.
        ThreadAssignmentRepository.getInstance().getByThreadId(threadId)?.let { threadAssignment ->
            if (assigneeEmail != null) {
                val member = TeamMemberRepository.instance.getOfEmailAddress(assigneeEmail)
                threadAssignment.apply {
                    // An email with no matching team member clears the assignee instead of
                    // skipping.
                    assignee = member?.let { teamMember -> teamMember.toAssignee() }
                }.save()
                // Refreshes ticket activity after the local save.
                TicketActivityRepository.instance.fetchTicketActivity(threadId, 1)
            }
        }
    }
}
