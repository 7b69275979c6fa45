package com.teltador.app.apis.api

import com.teltador.app.helpers.BaseObject
import com.teltador.app.helpers.gson.FirebaseBoolean
import com.teltador.app.helpers.gson.FirebaseFloat

class Response {

    data class MetaStatus(
        val status: Int,
    ) : BaseObject()

    /**
     * Both tagId and id may be null, while name and color are required.
     */
    data class TicketTagResponse(
        val tagId: String?,
        val id: String?,
        val name: String,
        val color: String,
        val archived: FirebaseBoolean?,
    )

    data class BlackListResult(
        val blacklist: List<String>,
        val dictionary: List<String>
    ) : BaseObject()

    data class AllTrackers(
        val meta: MetaStatus,
        val data: List<Tracker>,
    ) : BaseObject()

    data class Tracker(
        val messageId: String,
        val threadId: String,
        val timestamp: Long,
        val opensCount: Int,
        val lastOpen: Long,
    )

    /**
     * Unlike AllTrackers, data is nullable here, so callers must handle a reply with no list.
     */
    data class TrackOpensResponse(
        val meta: MetaStatusCode,
        val data: List<TrackOpens>?,
    ) : BaseObject()

    /**
     * Only threadId, messageId and timestamp are required; every other field, coordinates
     * included, may be null.
     */
    data class TrackOpens(
        val threadId: String,
        val messageId: String,
        val timestamp: Long,
        val email: String?,
        val emailAddress: String?,
        val name: String?,
        val agentPlatform: String?,
        val country_code: String?,
        val country_name: String?,
        val city: String?,
        val latitude: FirebaseFloat?,
        val longitude: FirebaseFloat?,
        val url: String?,
        val mute: FirebaseBoolean?,
    )

    /**
     * Notes sit two levels deep: data, then notes.
     */
    data class AllNotesResponse(
        val data: NoteList,
    ) : BaseObject()

    data class NoteList(
        val notes: List<NoteData>,
    ) : BaseObject()

}
