package com.teltador.app.apis.model.compose

import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.helpers.Logger

class Meeting(val userId: String,
              val meetingTypeId: String,
              val ownerEmail: String,
              val meetingTitle: String,
              val hashtag: String) : BaseListItem() {
    /**
     * The identifier depends only on meeting type and user.
     */
    override val identifier = meetingTypeId.hashCode() + userId.hashCode()
    var template: String? = null
    var isInserted = false


    /**
     * The copy starts with template null and isInserted false.
     */
    override fun copy() = Meeting(userId, meetingTypeId, ownerEmail, meetingTitle, hashtag)

    override fun equals(other: Any?): Boolean {
        val otherMeeting = other as? Meeting
        // Equality compares hashtag only. A null or non-Meeting argument gives false because
        // hashtag is never null.
        return otherMeeting?.hashtag == hashtag
    }

    override fun hashCode(): Int {
        return userId.hashCode() + meetingTypeId.hashCode() + meetingTitle.hashCode() + hashtag.hashCode()
    }

    companion object {
        private const val TAG = "[Meeting]"

        fun buildFromPayload(userId: String, payload: Response.MeetingBasic): Meeting? {
            return try {
                // An inactive meeting yields null, so buildFromPayloads drops it.
                if (payload.active) {
                    Meeting(
                        userId,
                        payload.meetingTypeId,
                        payload.ownerEmail,
                        payload.meetingTitle,
                        payload.hashtag)
                } else null
            } catch (t: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${t.localizedMessage}", t)
                null
            }
        }

        fun buildFromPayloads(payloads: List<Response.MeetingBasic>): List<Meeting> {
            // With no signed-in user the result is empty. Otherwise every meeting gets the same
            // current user id.
            return Gapi.currentUserId()?.let { currentUserId ->
                payloads.mapNotNull { buildFromPayload(currentUserId, it) }
            } ?: emptyList()
        }
    }
}
