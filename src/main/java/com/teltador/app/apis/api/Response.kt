/*
 * Groups the shapes of API replies as data classes nested under the Response object, so callers
 * name them as Response.X. Many replies pair a meta header (MetaStatus, MetaCode or
 * MetaStatusCode) with a data payload that is another class in this object, and deeper replies are
 * built by nesting; for example, ThreadsDataResponse holds ThreadSharingData, which holds
 * ThreadAssignee, ThreadSharingStatus and TicketTagResponse. The classes hold no logic or shared
 * state beyond the equality, copy and component functions Kotlin generates for data classes. Some
 * fields use the FirebaseInt, FirebaseLong, FirebaseFloat, FirebaseBoolean and FirebaseList types
 * in place of plain values.
 */
package com.teltador.app.apis.api

import com.teltador.app.apis.model.settings.firebase.FirebaseSettings
import com.teltador.app.helpers.BaseObject
import com.teltador.app.helpers.gson.FirebaseBoolean
import com.teltador.app.helpers.gson.FirebaseFloat
import com.teltador.app.helpers.gson.FirebaseInt
import com.teltador.app.helpers.gson.FirebaseList
import com.teltador.app.helpers.gson.FirebaseLong

/**
 * As a Kotlin object, Response has a single instance and serves only as a namespace; its nested
 * classes are not inner, so they can be built without it.
 */
object Response {
    /**
     * Status header in many replies; status is a non-null Int.
     */
    data class MetaStatus(
        val status: Int
    ) : BaseObject()

    /**
     * Int code header used by exactly three replies: TeamDetailsResult, SharedEmailUsersResult and
     * FetchSharedThreadResponse.
     */
    data class MetaCode(
        val code: Int
    ) : BaseObject()

    /**
     * Carries both an Int status and a String code, unlike MetaCode's Int code; used by
     * TrackOpensResponse and all the meeting replies.
     */
    data class MetaStatusCode(
        val status: Int,
        val code: String
    ) : BaseObject()

    /**
     * All three fields are nullable, so reaching the address needs data?.url, which may be null at
     * either step.
     */
    data class Thumbnail(
        val data: Url?,
        val result_code: Int?,
        val status_code: String?
    ) : BaseObject()

    data class Url(
        val url: String?
    ) : BaseObject()

    /**
     * The map is mutable and keyed by String, so holders can add or drop Schedule entries in
     * place; data-class equality compares the map contents.
     */
    data class AllSchedule(
        val data: MutableMap<String, Schedule>
    ) : BaseObject()

    data class Schedule(
        val id: String,
        val threadId: String
    ) : BaseObject()


    /**
     * Wraps UserDetail directly, with no meta header.
     */
    data class UserDetailResult(
        val data: UserDetail
    ) : BaseObject()

    /**
     * Unlike its wrapper, this does not extend BaseObject; aliases is its only nullable field, so
     * callers handle a null list there.
     */
    data class UserDetail(
        val admin: String,
        val aliases: List<Alias>?,
        val credits: Credits,
        val email: String,
        val firstName: String,
        val id: String,
        val lastName: String,
        val name: String,
        val picture: String,
        val plan: String,
        val userId: String
    )

    /**
     * Only emailAddress is non-null; the other alias details may be absent.
     */
    data class Alias(
        val emailAddress: String,
        val signature: String?,
        val name: String?,
        val treatAsAlias: Boolean?,
        val verificationStatus: String?
    )

    /**
     * Each PlanResponse in data carries its own list of PlanFeatureResponse entries.
     */
    data class FetchPlansResponse(
            val meta: MetaStatus,
            val data: List<PlanResponse>
    ): BaseObject()

    /**
     * The payload type FirebaseSettings comes from the model.settings.firebase package, not from
     * this object.
     */
    data class Settings(
            val meta: MetaStatus,
            val data: FirebaseSettings
    ): BaseObject()

    data class Avatars(
            val data: List<String>
    ): BaseObject()

    /**
     * expires is a String, not a number, so any comparison with a clock needs the caller to parse
     * it first.
     */
    data class TeltadorToken(
            val firebaseToken: String,
            val accessToken: String,
            val refreshToken: String,
            val expires: String,
            val created: Boolean
    ): BaseObject()

    /**
     * Like TeltadorToken, expires is returned as a String.
     */
    data class RefreshTokenResult(
            val token: String,
            val expires: String
    ): BaseObject()

    data class TeamMember(
            val displayName: String,
            val email: String,
            val photoURL: String,
            val role: String
    ): BaseObject()

    /**
     * Pairs a MetaCode header with the list of TeamMember entries.
     */
    data class TeamDetailsResult(
            val meta: MetaCode,
            val data: List<TeamMember>
    ): BaseObject()

    /**
     * Every counter is a FirebaseInt and _timestamp a FirebaseLong rather than plain numbers; this
     * class does not extend BaseObject.
     */
    data class Credits(
            val _timestamp: FirebaseLong,
            val followups: FirebaseInt,
            val notes: FirebaseInt,
            val rules: FirebaseInt,
            val scheduled: FirebaseInt,
            val snoozed: FirebaseInt,
            val templates: FirebaseInt,
            val todos: FirebaseInt
    )

    // Nested response and model types for status and code metadata, plans, shared email users,
    // and activity.
    data class PlanResponse(
        val name: String,
        val features: List<PlanFeatureResponse>
    ) : BaseObject()

    /**
     * hasAccess is always present, while limitation (Float) and currentCredits (FirebaseInt) are
     * nullable.
     */
    data class PlanFeatureResponse(
        val name: String,
        val hasAccess: Boolean,
        val limitation: Float?,
        val currentCredits: FirebaseInt?
    )

    /**
     * data is nullable, so a missing list (null) and an empty list are distinct cases for callers.
     */
    data class SharedEmailUsersResult(
        val meta: MetaCode,
        val data: List<SharedEmailUser>?
    ) : BaseObject()

    /**
     * isOwner uses the FirebaseBoolean type, not a plain Boolean.
     */
    data class SharedEmailUser(
        val userEmail: String,
        val userId: String,
        val isOwner: FirebaseBoolean
    ) : BaseObject()

    /**
     * The payload is a list of string lists with no named fields, so the meaning of positions
     * inside each inner list rests with the code that reads it.
     */
    data class ConvertSharedEmailIdResponse(
        val meta: MetaStatus,
        val data: List<List<String>>
    ) : BaseObject()

    data class GetActivityResponse(
        val meta: MetaStatus,
        val data: List<Activity>
    ) : BaseObject()

    /**
     * triggerByUserId holds a full ActivityPerson object, not a string; impactedUserId is the same
     * type but nullable.
     */
    data class Activity(
        val created: Long,
        val type: String,
        val triggerByUserId: ActivityPerson,
        val impactedUserId: ActivityPerson?
    )

    /**
     * Has the same four fields as ThreadAssignee but is a separate type, so values are not
     * interchangeable without copying fields.
     */
    data class ActivityPerson(
        val email: String,
        val firstName: String,
        val lastName: String,
        val pictureUrl: String
    ) : BaseObject()

    /**
     * The payload here is a single String, not an object.
     */
    data class ConvertThreadId(
        val meta: MetaStatus,
        val data: String
    ) : BaseObject()

    // Nested response and data classes for metadata status, shared labels, thread assignees,
    // thread sharing data and ticket tag lists.
    data class SharedLabelUser(
        val email: String,
        val userLabelName: String?
    )

    /**
     * sharedWithUsers is non-null, but each SharedLabelUser's userLabelName may be null.
     */
    data class SharedLabel(
        val sharedLabelId: String,
        val isActive: Boolean,
        val name: String,
        val shareInbox: Boolean,
        val sharedWithUsers: List<SharedLabelUser>
    ) : BaseObject()

    data class SharedLabelsResult(
        val meta: MetaStatus,
        val data: List<SharedLabel>
    ) : BaseObject()

    /**
     * Reused by ThreadAssigneeResponse, ThreadSharingData and ConversationSharingData.
     */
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
     * Both flags are Ints, not Booleans, while ConversationSharingData reports status as a String.
     */
    data class ThreadSharingStatus(
        val isPending: Int,
        val isClosed: Int
    ) : BaseObject()

    /**
     * assignee is non-null here but nullable in ConversationSharingData, so code moving data
     * between the two must handle that difference.
     */
    data class ThreadSharingData(
        val threadId: String,
        val assignee: ThreadAssignee,
        val status: ThreadSharingStatus,
        val tags: List<TicketTagResponse>,
        val sharingType: String,
        val shared: Boolean
    ) : BaseObject()

    /**
     * Lists ThreadSharingData entries under a MetaStatus header.
     */
    data class ThreadsDataResponse(
        val meta: MetaStatus,
        val data: List<Response.ThreadSharingData>
    ) : BaseObject()

    data class GetAllTicketTags(
        val meta: MetaStatus,
        val data: List<TicketTagResponse>
    ) : BaseObject()

    /**
     * Both tagId and id are nullable, as is archived (a FirebaseBoolean); only name and color are
     * always present.
     */
    data class TicketTagResponse(
        val tagId: String?,
        val id: String?,
        val name: String,
        val color: String,
        val archived: FirebaseBoolean?,
    )

    /**
     * Two plain string lists with no meta header.
     */
    data class BlackListResult(
        val blacklist: List<String>,
        val dictionary: List<String>
    ) : BaseObject()

    data class AllTrackers(
        val meta: MetaStatus,
        val data: List<Tracker>,
    ) : BaseObject()

    /**
     * timestamp and lastOpen are Longs; opensCount is an Int.
     */
    data class Tracker(
        val messageId: String,
        val threadId: String,
        val timestamp: Long,
        val opensCount: Int,
        val lastOpen: Long,
    )

    /**
     * Uses MetaStatusCode, and data is nullable, unlike AllTrackers' non-null list.
     */
    data class TrackOpensResponse(
        val meta: MetaStatusCode,
        val data: List<TrackOpens>?,
    ) : BaseObject()

    /**
     * Only threadId, messageId and timestamp are non-null; email and emailAddress are separate
     * nullable fields, and coordinates use FirebaseFloat.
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
     * The notes sit two levels down, at data.notes.
     */
    data class AllNotesResponse(
        val data: NoteList,
    ) : BaseObject()

    data class NoteList(
        val notes: List<NoteData>,
    ) : BaseObject()

    // Nested response holders for notes and templates.
    data class FetchTemplatesResponse (
            val meta: MetaStatus,
            val data: List<TemplateResponse>
    ): BaseObject()

    /**
     * Unlike FetchTemplatesResponse, data is wrapped in TemplatesResponse, so the list is reached
     * at data.templates.
     */
    data class FetchSharedTemplatesResponse (
            val meta: MetaStatus,
            val data: TemplatesResponse
    ): BaseObject()

    data class TemplatesResponse (
            val templates: List<TemplateResponse>
    ): BaseObject()

    /**
     * category and owner are nullable; message is always present.
     */
    data class TemplateResponse (
        val id: String,
        val name: String,
        val category: String?,
        val hashtag: String,
        val message: TemplateMessageResponse,
        val owner: TemplateOwnerResponse?
    )

    /**
     * labels and recipients are nullable, and labels uses FirebaseList instead of List.
     */
    data class TemplateMessageResponse (
            val body: String,
            val from: String?,
            val send: Boolean,
            val signature: Boolean,
            val subject: String,
            val labels: FirebaseList<String>?,
            val recipients: TemplateRecipientsResponse?
    )

    /**
     * threadId is the only var, so it can be set after construction; since it takes part in equals
     * and hashCode, changing it while the object sits in a hash-based set or map key breaks
     * lookup.
     */
    data class NoteData (
            val body: String,
            val created: Long,
            val email: String,
            val firstName: String,
            val lastName: String,
            val messageId: String,
            val noteId: String,
            val pictureUrl: String,
            var threadId: String?
    ): BaseObject()

    /**
     * The created note's key is reached at data.key and may be null.
     */
    data class CreateNoteResult(
        val message: String,
        val data: NoteKey
    ): BaseObject()

    data class NoteKey(
        val key: String?
    )

    // Nested response types for metadata status, template recipients and owners,
    // and full and listed sequences, with their actions, emails and CC/BCC rules.
    data class TemplateRecipientsResponse(val to: FirebaseList<String>?, val cc: FirebaseList<String>?, val bcc: FirebaseList<String>?)
    data class TemplateOwnerResponse(val picture: String?)

    /**
     * Lists SequenceResponse summaries under a MetaStatus header.
     */
    data class FetchSequenceListResponse(val meta: MetaStatus, val data: List<SequenceResponse>) : BaseObject()

    /**
     * isDraft is an Int, not a Boolean.
     */
    data class SequenceResponse(val sequenceId: String, val name: String, val email: String, val isDraft: Int)

    /**
     * data holds a FullSequenceResponse with the sequence actions and their variables.
     */
    data class FetchFullSequenceResponse(val meta: MetaStatus, val data: FullSequenceResponse) : BaseObject()

    data class FullSequenceResponse(val sequenceActions: List<FullSequenceActionResponse>, val variables: List<String>) : BaseObject()

    /**
     * Each action flags whether it is first and carries one email definition.
     */
    data class FullSequenceActionResponse(val firstAction: Boolean, val email: FullSequenceActionEmailResponse): BaseObject()

    /**
     * cc and bcc are non-null lists; variables is a var, so the list can be replaced after
     * construction, which also changes equality.
     */
    data class FullSequenceActionEmailResponse(val alias: String, val cc: List<String>, val bcc: List<String>,
                                               val body: String, val signature: Boolean, val subject: String,
                                               val tracked: Boolean, var variables: List<String>): BaseObject()

    /**
     * data is typed Any, so callers must check or cast its runtime type before use.
     */
    data class FetchCcBccRulesResponse(val data: Any) : BaseObject()

    // Holds the nested data types returned by the API: status metadata, rules, shared threads,
    // label counts and conversation data.
    data class RulesResponse(
        var id: String,
        val condition: String,
        val field: String,
        val recipients: List<String>,
        val trigger: String,
        val exceptions: List<String>?
    )

    /**
     * Uses MetaCode, and the thread list is reached at data.shared.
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

    /**
     * All fields are non-null; threadsTotal is an Int count per label entry.
     */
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
     * notes and sharing are both nullable, so a thread may carry either, both or neither.
     */
    data class ConversationThreadData(
        val threadId: String,
        val notes: List<NoteData>?,
        val sharing: ConversationSharingData?
    )

    /**
     * threadId is a nullable var and takes part in equality; assignee is nullable here, unlike in
     * ThreadSharingData.
     */
    data class ConversationSharingData(
        var threadId: String?,
        val sharedEmailId: String,
        val assignee: ThreadAssignee?,
        val status: String,
        val tags: List<TicketTagResponse>,
        val sharingType:String
    )

    /** CLASS FETCH MEETING RESPONSE */
    data class FetchMeetingBasicResponse(val meta: MetaStatusCode, val data: List<MeetingBasic>) : BaseObject()
    /**
     * Summary form of a meeting type; MeetingFull carries the full details for one meetingTypeId.
     */
    data class MeetingBasic(val meetingTypeId: String, val ownerEmail: String, val meetingTitle: String, val hashtag: String, val active: Boolean)

    /** CLASS FETCH MEETING FULL RESPONSE */
    data class FetchMeetingFullResponse(val meta: MetaStatusCode, val data: MeetingFull) : BaseObject()
    /**
     * Each MeetingTypeUser may lack its user details, since MeetingTypeUser.user is nullable.
     */
    data class MeetingFull(val meetingTypeId: String, val isActive: Boolean, val ownerId: String, val duration: Int, val description: String,
                           val timezone: String, val meetingTypeUsers: List<MeetingTypeUser>, val meetingUrl: String)
    data class MeetingTypeUser(val userId: String, val user: MeetingTypeUserData?)
    /**
     * Only email is non-null; the name parts and pictureUrl may be absent.
     */
    data class MeetingTypeUserData(val firstName: String?, val lastName: String?, val email: String, val pictureUrl: String?)

    /** CLASS MEETING AVAILABLE SLOTS RESPONSE */
    data class FetchMeetingAvailableSlotsResponse(val meta: MetaStatusCode, val data: List<MeetingAvailableSlot>) : BaseObject()
    /**
     * date is a String while startTime and endTime are Longs.
     */
    data class MeetingAvailableSlot(val date: String, val startTime: Long, val endTime: Long)

    /** Meeting Settings **/
    data class FetchMeetingSettingsResponse(val meta: MetaStatusCode, val data: MeetingSetting): BaseObject()
    /**
     * Both settings are nullable.
     */
    data class MeetingSetting(val prefixMeetingUrl: String?, val whiteLabel: Boolean?)

    /** Meeting Template **/
    data class FetchMeetingTemplateResponse(val meta: MetaStatusCode, val data: String): BaseObject()

    /** Live Feed  **/
    data class FetchLiveFeedActivitiesResponse(val meta: MetaStatus, val data: List<LiveFeedActivityResponse>): BaseObject()
    /**
     * createdAt wraps its time in an object holding a String value; isRead is a FirebaseBoolean;
     * thread, message, conversation and typeId links are all nullable.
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
    /**
     * Pairs the payload data with an Int version.
     */
    data class LiveFeedActivityResponsePayload(val data: LiveFeedActivityPayloadData, val version: Int): BaseObject()
    data class LiveFeedActivityResponseCreatedAt(val value: String)

    /**
     * Every field is nullable, so a payload can carry any subset of them, and readers must
     * null-check each field they use.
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

    // Nested data classes that describe live feed activity payloads (agent, short person, person and shared label).
    data class LiveFeedActivityPayloadDataAgent(
        val browser: String?,
        val platform: String?,
        val version: String?,
    )

    /**
     * Only emailAddress is guaranteed; name may be null.
     */
    data class LiveFeedActivityPayloadDataPersonShort(
        val name: String?,
        val emailAddress: String
    )

    /**
     * Every field except userId is non-null.
     */
    data class LiveFeedActivityPayloadDataPerson(
        val userId: String?,
        val email: String,
        val name: String,
        val firstName: String,
        val lastName: String,
        val pictureUrl: String
    )

    /**
     * owner is nullable; name, shareInbox and type are always present.
     */
    data class LiveFeedActivityPayloadDataSharedLabel(
        val owner: LiveFeedActivityPayloadDataPerson?,
        val name: String,
        val shareInbox: Boolean,
        val type: String,
    )
}
