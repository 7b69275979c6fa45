/*
 * Request bodies for label, thread-label and draft calls; the draft create and update bodies
 * extend ResumableRequest so they can be passed wherever that type is expected.
 */
package com.teltador.app.apis.gapi

import com.teltador.app.features.compose.ResumableRequest

object Request {

    data class ModifyThreadLabelIdsBody(
        val addLabelIds: List<String>,
        val removeLabelIds: List<String>
    )

    /**
     * Only name is required; both visibility fields fall back to their defaults when omitted.
     */
    data class CreateLabelBody(
        val name: String,
        val labelListVisibility: String = "labelShow",
        val messageListVisibility: String = "show",
    )

    data class CreateDraftBody(val message: DraftMessageBody): ResumableRequest()
    data class DraftMessageBody(val raw: String?)

    /**
     * Use this variant instead of CreateDraftBody when the draft must carry a threadId.
     */
    data class CreateDraftWithThreadIdBody(val message: DraftMessageWithThreadIdBody): ResumableRequest()
    data class DraftMessageWithThreadIdBody(val raw: String?, val threadId: String)

    data class UpdateDraftBody(val id: String, val message: DraftMessageBody): ResumableRequest()
    data class UpdateDraftWithThreadIdBody(val id: String, val message: DraftMessageWithThreadIdBody): ResumableRequest()

    data class SendDraftBody(val id: String)
}
