package com.teltador.app.apis.api

import com.teltador.app.helpers.gson.FirebaseFloat

/**
 * Used only as a namespace grouping response payload types.
 */
class Response {
    /**
     * Every field is nullable, so a payload missing any key still maps here; readers must
     * null-check each value, and which fields are set presumably depends on eventType.
     */
    data class LiveFeedActivityPayloadData(
        val author: LiveFeedActivityPayloadDataPerson?,
        val subject: String?,
        val body: String?,
        val eventType: String?,
        val assignee: LiveFeedActivityPayloadDataPerson?,
        val assigner: LiveFeedActivityPayloadDataPerson?,
        val person: LiveFeedActivityPayloadDataPerson?,
        val newStatus: String?,
        val fromPerson: LiveFeedActivityPayloadDataPerson?,
        val toThreadId: String?,
        val toMessageId: String?,
        val sharedLabel: LiveFeedActivityPayloadDataSharedLabel?,
        val sharedWithUsersLength: Int?,
        val approval: String?,
        val action: String?,
        val share: Boolean?,
        val eventLink: String?,
        val inviteeEmail: String?,
        val meetingTimestamp: Long?,
        val enrolled: Boolean?,
        val actionExecuted: String?,
        val recipients: List<LiveFeedActivityPayloadDataPersonShort>?,
        val sequenceName: String?,
        val sequenceOwner: String?,
        val pictureUrl: String?,
        val agent: LiveFeedActivityPayloadDataAgent?,
        val city: String?,
        val countryName: String?,
        val latitude: FirebaseFloat?,
        val longitude: FirebaseFloat?,
        val recipient: LiveFeedActivityPayloadDataPersonShort?
    )
}
