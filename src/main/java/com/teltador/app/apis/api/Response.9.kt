package com.teltador.app.apis.api

import com.teltador.app.helpers.BaseObject

/**
 * CLASS RESPONSE
 * Classes that represent the response bodys
 */
class Response {
    /** CLASS FETCH MEETING RESPONSE */
    data class FetchMeetingBasicResponse(val meta: MetaStatusCode, val data: List<MeetingBasic>) : BaseObject()
    data class MeetingBasic(val meetingTypeId: String, val ownerEmail: String, val meetingTitle: String, val hashtag: String, val active: Boolean)

    /** CLASS FETCH MEETING FULL RESPONSE */
    data class FetchMeetingFullResponse(val meta: MetaStatusCode, val data: MeetingFull) : BaseObject()
    data class MeetingFull(val meetingTypeId: String, val isActive: Boolean, val ownerId: String, val duration: Int, val description: String,
                           val timezone: String, val meetingTypeUsers: List<MeetingTypeUser>, val meetingUrl: String)
    /**
     * The user entry is nullable, so a meeting type user may arrive with only its userId and no
     * profile data.
     */
    data class MeetingTypeUser(val userId: String, val user: MeetingTypeUserData?)
    /**
     * Only email is non-null here, so it is the one field a display can always rely on.
     */
    data class MeetingTypeUserData(val firstName: String?, val lastName: String?, val email: String, val pictureUrl: String?)

    /** CLASS MEETING AVAILABLE SLOTS RESPONSE */
    data class FetchMeetingAvailableSlotsResponse(val meta: MetaStatusCode, val data: List<MeetingAvailableSlot>) : BaseObject()
    /**
     * The start and end times are Long values rather than Int.
     */
    data class MeetingAvailableSlot(val date: String, val startTime: Long, val endTime: Long)
}
