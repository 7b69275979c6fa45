package com.teltador.app.apis.api

import com.teltador.app.helpers.BaseObject

// Holds the nested data types returned by the API: status metadata, rules, shared threads,
// label counts and conversation data.
class Response {
    data class MetaStatus(
        val status: Int
    ): BaseObject()

    data class MetaCode(
        val code: Int
    ): BaseObject()

    data class RulesResponse(
        var id: String,
        val condition: String,
        val field: String,
        val recipients: List<String>,
        val trigger: String,
        val exceptions: List<String>?
    )

    /**
     * Unlike the label and conversation responses, this one reads its outcome from a `code` field
     * rather than `status`.
     */
    data class FetchSharedThreadResponse(
        val meta: MetaCode,
        val data: SharedThreads
    ): BaseObject()

    data class SharedThreads(
        val shared: List<String>
    )

    data class GetLabelsCountResponse(
        val meta: MetaStatus,
        val data: List<LabelCount>
    ): BaseObject()

    data class LabelCount(
        val id: String,
        val isAssigned: Boolean,
        val isAssignedToMe: Boolean,
        val isPending: Boolean,
        val threadsTotal: Int,
        val type: String
    )

    data class GetConversationsDataResponse(
        val meta: MetaStatus,
        val data: List<ConversationThreadData>
    ): BaseObject()

    /**
     * Only threadId is required; notes and sharing are nullable, so callers must handle threads
     * that come back without either.
     */
    data class ConversationThreadData(
        val threadId: String,
        val notes: List<NoteData>?,
        val sharing: ConversationSharingData?
    )

    /**
     * threadId here is nullable and mutable, while the enclosing ConversationThreadData always
     * carries one.
     */
    data class ConversationSharingData(
        var threadId: String?,
        val sharedEmailId: String,
        val assignee: ThreadAssignee?,
        val status: String,
        val tags: List<TicketTagResponse>,
        val sharingType:String
    )

}
