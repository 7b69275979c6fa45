package com.teltador.app.repository

import com.teltador.app.apis.model.sharing.ThreadAssignment

/**
 * Function used to create local [ThreadAssignment]s from a list of thread Ids by using generic payload fields.
 */
suspend fun ThreadAssignmentRepository.createDefaultFromThreadIdsBody(threadIds: List<String>) {
    if (threadIds.isNotEmpty()) {
        // Ids that buildFromThreadId cannot turn into an assignment are skipped; insertAll runs
        // only if at least one was built.
        val threadAssignments = threadIds.mapNotNull { threadId ->
            ThreadAssignment.buildFromThreadId(threadId)
        }

        if (threadAssignments.isNotEmpty()) {
            insertAll(threadAssignments)
        }
    }
}
