package com.teltador.app.apis.api

import com.teltador.app.helpers.BaseObject

// Nested response and data classes for metadata status, shared labels, thread assignees,
// thread sharing data and ticket tag lists.
class Response {

    data class MetaStatus(
        val status: Int
    ) : BaseObject()

    /**
     * userLabelName is the only nullable field in these classes, so callers must handle a shared
     * user with no label name.
     */
    data class SharedLabelUser(
        val email: String,
        val userLabelName: String?
    )

    data class SharedLabel(
        val sharedLabelId: String,
        val isActive: Boolean,
        val name: String,
        val shareInbox: Boolean,
        val sharedWithUsers: List<SharedLabelUser>
    ) : BaseObject()

    /**
     * Each result pairs its payload with a MetaStatus holding a plain Int status.
     */
    data class SharedLabelsResult(
        val meta: MetaStatus,
        val data: List<SharedLabel>
    ) : BaseObject()

    data class ThreadAssignee(
        val email: String,
        val firstName: String,
        val lastName: String,
        val pictureUrl: String
    ) : BaseObject()

    data class ThreadAssigneeResponse(
        val meta: MetaStatus,
        val data: ThreadAssignee
    ) : BaseObject()

    /**
     * isPending and isClosed are Int, not Boolean, so callers must compare their values rather
     * than test them as flags.
     */
    data class ThreadSharingStatus(
        val isPending: Int,
        val isClosed: Int
    ) : BaseObject()

    data class ThreadSharingData(
        val threadId: String,
        val assignee: ThreadAssignee,
        val status: ThreadSharingStatus,
        val tags: List<TicketTagResponse>,
        val sharingType: String,
        val shared: Boolean
    ) : BaseObject()

    data class ThreadsDataResponse(
        val meta: MetaStatus,
        val data: List<Response.ThreadSharingData>
    ) : BaseObject()

    data class GetAllTicketTags(
        val meta: MetaStatus,
        val data: List<TicketTagResponse>
    ) : BaseObject()
}
