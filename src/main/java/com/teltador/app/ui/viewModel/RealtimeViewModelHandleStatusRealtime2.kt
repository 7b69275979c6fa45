package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.repository.ThreadAssignmentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RealtimeViewModel.handleStatusRealtime(statusName: String?, threadId: String) {
    withContext(Dispatchers.IO) {
        if (statusName != null) {
            // Unknown status ids are ignored. The match is on the enum's id, not its name.
            ThreadAssignment.TicketStatus.values().firstOrNull { it.id == statusName }?.let {
                ThreadAssignmentRepository.getInstance().changeStatusOf(threadId, it, false)
            }
        }
    }
}
