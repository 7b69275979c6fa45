package com.teltador.app.apis.api

import com.teltador.app.helpers.BaseObject
import com.teltador.app.helpers.gson.FirebaseBoolean

/**
 * Holder that only groups the response models as nested classes; it has no state of its own.
 */
class Response {

    /** Meta status **/
    data class MetaStatus(val status: Int): BaseObject()

    /** Meeting Settings **/
    data class FetchMeetingSettingsResponse(val meta: MetaStatusCode, val data: MeetingSetting): BaseObject()
    data class MeetingSetting(val prefixMeetingUrl: String?, val whiteLabel: Boolean?)

    /** Meeting Template **/
    data class FetchMeetingTemplateResponse(val meta: MetaStatusCode, val data: String): BaseObject()

    /** Live Feed  **/
    data class FetchLiveFeedActivitiesResponse(val meta: MetaStatus, val data: List<LiveFeedActivityResponse>): BaseObject()
    /**
     * Only the fields typed nullable may be missing from an activity. isRead is typed
     * FirebaseBoolean, not Boolean.
     */
    data class LiveFeedActivityResponse (
            val activityId: String,
            val threadId: String?,
            val messageId: String?,
            val userId: String,
            val type: String,
            val payload: LiveFeedActivityResponsePayload,
            val createdAt: LiveFeedActivityResponseCreatedAt,
            val conversationId: Int?,
            val conversationItemId: Int?,
            val typeId: String?,
            val isRead: FirebaseBoolean
    )
    data class LiveFeedActivityResponsePayload(val data: LiveFeedActivityPayloadData, val version: Int): BaseObject()
    /**
     * The timestamp is kept as a raw String; this class does not parse it.
     */
    data class LiveFeedActivityResponseCreatedAt(val value: String)
}
