/*
 * Declares plain data holders for label, thread, attachment, draft and message-list results,
 * nested in one object so code refers to them as Response.Label and so on. Some classes, such as
 * LabelList holding Labels, contain the others. LabelInfo, ThreadList and Thread also extend
 * BaseObject.
 */
package com.teltador.app.apis.gapi

import com.teltador.app.helpers.BaseObject

object Response {
    data class LabelList(
            val labels: List<Label>
    )

    data class LabelInfo(
            val id: String,
            val threadsUnread: Int,
            val threadsTotal: Int
    ) : BaseObject()

    /**
     * color is nullable, and type is a var, so it can be reassigned after construction.
     */
    data class Label(
            val id: String,
            val name: String,
            var type: String,
            val color: LabelColor?
    )

    data class LabelColor(
            val textColor: String,
            val backgroundColor: String
    )

    /**
     * nextPageToken is a nullable var that can be changed after construction.
     */
    data class ThreadList(
            val threads: List<Thread>,
            val resultSizeEstimate: Int,
            var nextPageToken: String?) : BaseObject()

    data class Thread(
            val id: String,
            val historyId: Int
    ) : BaseObject()

    data class Attachment(
            val data: String
    )

    /**
     * id may be null, but the nested message result is always required.
     */
    data class CreateDraftResult(
            val id: String?,
            val message: CreateDraftMessageResult
    )

    data class CreateDraftMessageResult(
            val id: String,
            val threadId: String
    )

    data class FindDraftIdResult(
            val drafts: List<DraftIdResult>
    )

    data class DraftIdResult(
            val id: String
    )

    data class DraftSendResult(
            val id: String,
            val threadId: String
    )

    /**
     * messages is nullable, so callers must handle a null list separately from an empty one.
     */
    data class SearchRecipientMessageListResult(
            val messages: List<MessageListResult>?
    )

    data class MessageListResult(
            val id: String
    )
}
