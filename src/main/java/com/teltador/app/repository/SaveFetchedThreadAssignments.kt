package com.teltador.app.repository

import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.sharing.ThreadAssignment

/**
 * Function used to build and save [ThreadAssignment]s from a list of [Response.ConversationSharingData].
 */
suspend fun ThreadAssignmentRepository.saveFetchedThreadAssignmentsBody(conversationSharingDataList: List<Response.ConversationSharingData>) {
    // Conversations without a threadId are skipped. Status "pending" maps to isPending 1, "closed"
    // to isClosed 1, and any other status leaves both at 0.
    conversationSharingDataList.mapNotNull { conversation ->
        // Mapping of the info retrieved
        conversation.threadId?.let { threadId ->
            ThreadAssignment.buildFromPayload(
                payload = Response.ThreadSharingData(
                    threadId = threadId,
                    assignee = conversation.assignee ?: Response.ThreadAssignee("", "", "", ""),
                    status = Response.ThreadSharingStatus(
                        isPending = if (conversation.status == "pending") 1 else 0,
                        isClosed = if (conversation.status == "closed") 1 else 0
                    ),
                    tags = conversation.tags,
                    sharingType = conversation.sharingType,
                    shared = true
                )
            )?.apply {
                // A missing assignee is first filled with an empty placeholder, so any assignee
                // failing isValid is cleared here.
                assignee = assignee?.let { threadAssignee ->
                    if (!threadAssignee.isValid()) null else assignee
                }
            }
        }
    }.takeIf {
        // insertAll is skipped when no assignment was built.
        it.isNotEmpty()
    }?.let { fetchedAssignments ->
        insertAll(fetchedAssignments)
    }
}
