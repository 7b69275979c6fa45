/*
 * Stores one live feed activity per user as a Room row and turns server responses into such rows.
 * buildFromPayloads supplies the current user id and hands each response to buildFromPayload. That
 * method fills the scalar columns and then, keyed on type, at most one of the embedded per-kind
 * data objects. Responses that fill none are logged and dropped. Each embedded object's columns
 * carry their own prefix, so all kinds share one table without name clashes, and equality, hashing
 * and copy work from the scalar columns.
 */
package com.teltador.app.apis.model.livefeed

import android.text.format.DateUtils
import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.BaseObject
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.gson.FirebaseBoolean
import com.teltador.app.repository.LiveFeedRepository

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Rows are keyed by activity and user together, so one activity can be stored once per user.
 * Deleting the User whose email matches user_id deletes that user's rows. The second index covers
 * filtering by user and type together.
 */
@Entity(tableName = "livefeed_activity", primaryKeys = ["activity_id", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_livefeed_activity_fk"), Index(value = ["user_id", "type"], name = "idx_livefeed_user_id_type")])
class LiveFeedActivity(
    @ColumnInfo(name = "activity_id") val activityId: String,
    @ColumnInfo(name = "user_id") val userId: String,
    val type: String,
    @ColumnInfo(name = "created_at") val createdAt: String,
    @ColumnInfo(name = "is_read") var isRead: Boolean,
    @ColumnInfo(name = "thread_id") val threadId: String?,
    @ColumnInfo(name = "message_id") val messageId: String?
) : BaseListItem() {

    /**
     * Derived from activityId alone, so the same activity stored for two users gives the same
     * identifier.
     */
    override val identifier: Int
        get() = activityId.hashCode()

    /**
     * Each embedded field stays null unless buildFromPayload picked its kind. Room reads and
     * writes its columns under the given prefix.
     */
    @Embedded(prefix = "assignment_") var assignmentData: LiveFeedAssignmentActivity? = null

    @Embedded(prefix = "note_") var noteData: LiveFeedNoteActivity? = null

    /**
     * Filled from an ASSIGNMENT activity whose event is STATUS_UPDATED, not from a type of its
     * own.
     */
    @Embedded(prefix = "ticket_status_") var ticketStatusData: LiveFeedTicketStatusActivity? = null

    @Embedded(prefix = "shared_email_") var sharedEmailData: LiveFeedSharedEmailActivity? = null

    @Embedded(prefix = "shared_label_") var sharedLabelData: LiveFeedSharedLabelActivity? = null

    @Embedded(prefix = "meeting_") var meetingData: LiveFeedMeetingActivity? = null

    @Embedded(prefix = "sequence_") var sequenceData: LiveFeedSequenceActivity? = null

    @Embedded(prefix = "tracking_") var trackingData: LiveFeedTrackingActivity? = null

    /**
     * Parses createdAt as seconds-precision time with a zone offset in US locale and renders it
     * relative to now at second resolution, giving text such as '5 minutes ago'. Text that doesn't
     * match the pattern throws, is logged and gives null.
     */
    fun getFormattedDate(): String? = try {
        "yyyy-MM-dd'T'HH:mm:ssZ".let {
            SimpleDateFormat(it, Locale.US).parse(createdAt)?.let { date ->
                DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString()
            }
        }
    } catch (e: Throwable) {
        Logger.error(TAG, "[:getFormattedDate] Error: ${e.localizedMessage}", e)
        null
    }

    /**
     * Builds a new instance from the constructor columns and then assigns the embedded fields,
     * which point at the same objects as the source rather than copies.
     */
    override fun copy() = LiveFeedActivity(
        activityId,
        userId,
        type,
        createdAt,
        isRead,
        threadId,
        messageId
    ).also {
        it.assignmentData = assignmentData
        it.noteData = noteData
        it.ticketStatusData = ticketStatusData
        it.sharedEmailData = sharedEmailData
        it.sharedLabelData = sharedLabelData
        it.meetingData = meetingData
        it.sequenceData = sequenceData
        it.trackingData = trackingData
    }

    /**
     * Two activities count as equal when their hashCode sums match; embedded data takes no part.
     */
    override fun equals(other: Any?) = (other as? LiveFeedActivity)?.run {
        hashCode() == this@LiveFeedActivity.hashCode()
    } ?: false

    /**
     * Adds the hash of each constructor column, with null ids counting as 0. Flipping isRead
     * changes the sum, so one activity before and after being read compares unequal.
     */
    override fun hashCode() =
        activityId.hashCode() +
                userId.hashCode() +
                type.hashCode() +
                createdAt.hashCode() +
                isRead.hashCode() +
                (threadId?.hashCode() ?: 0) +
                (messageId?.hashCode() ?: 0)

    companion object {

        private const val TAG = "[LiveFeedActivity]"

        // Returns null both when building throws and when the type/event pair fills no embedded
        // field.
        fun buildFromPayload(userId: String, payload: Response.LiveFeedActivityResponse): LiveFeedActivity? = try {
            LiveFeedActivity(
                activityId = payload.activityId,
                userId = userId,
                type = payload.type,
                createdAt = payload.createdAt.value,
                isRead = payload.isRead.value,
                threadId = payload.threadId,
                messageId = payload.messageId
            ).also {
                // Inside run, this is the response's payload data, which each per-kind builder
                // receives whole.
                payload.payload.data.run {
                    // it.type is payload.type, copied into the new activity just above.
                    when (it.type) {
                        LiveFeedRepository.LiveFeedActivityType.ASSIGNMENT.type -> {
                            // ASSIGNMENT splits on two event kinds. Any other eventType leaves
                            // every embedded field null, so the takeIf below drops the activity.
                            when (eventType) {
                                LiveFeedRepository.LiveFeedActivityEventType.ASSIGNEE_UPDATED.type -> {
                                    it.assignmentData = LiveFeedAssignmentActivity.buildFromPayload(
                                        this
                                    )
                                }
                                LiveFeedRepository.LiveFeedActivityEventType.STATUS_UPDATED.type -> {
                                    it.ticketStatusData = LiveFeedTicketStatusActivity.buildFromPayload(
                                        this
                                    )
                                }
                            }
                        }
                        LiveFeedRepository.LiveFeedActivityType.EMAIL_ASSIGNMENT.type -> {
                            it.sharedEmailData = LiveFeedSharedEmailActivity.buildFromPayload(this)
                        }
                        LiveFeedRepository.LiveFeedActivityType.SHARED_LABELS.type -> {
                            it.sharedLabelData = LiveFeedSharedLabelActivity.buildFromPayload(this)
                        }
                        LiveFeedRepository.LiveFeedActivityType.NOTE.type -> {
                            it.noteData = LiveFeedNoteActivity.buildFromPayload(this)
                        }
                        LiveFeedRepository.LiveFeedActivityType.TRACKED.type -> {
                            it.trackingData = LiveFeedTrackingActivity.buildFromPayload(this)
                        }
                        LiveFeedRepository.LiveFeedActivityType.MEETING.type -> {
                            it.meetingData = LiveFeedMeetingActivity.buildFromPayload(this)
                        }
                        LiveFeedRepository.LiveFeedActivityType.SEQUENCE.type -> {
                            it.sequenceData = LiveFeedSequenceActivity.buildFromPayload(this)
                        }
                    }
                }
            }.takeIf {
                // Only keep activities whose type produced some payload data
                (it.assignmentData != null) ||
                        (it.noteData != null) ||
                        (it.ticketStatusData != null) ||
                        (it.sharedEmailData != null) ||
                        (it.sharedLabelData != null) ||
                        (it.trackingData != null) ||
                        (it.meetingData != null) ||
                        (it.sequenceData != null)
            } ?: run {
                // Reached when the type or event isn't handled above, or when the chosen builder
                // returned null; a fresh exception is logged only to carry the message.
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload", Exception("Type Not Handled"))
                null
            }
        } catch (e: Throwable) {
            // Any throw while building is logged with the whole payload and yields null, so one
            // bad response doesn't abort buildFromPayloads.
            Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${e.localizedMessage}", e)
            null
        }

        // Without a current user id this returns an empty list. Otherwise it stamps every row with
        // that id and drops responses that build to null, keeping input order.
        fun buildFromPayloads(payloads: List<Response.LiveFeedActivityResponse>) = Gapi.currentUserId()?.let { userId ->
            payloads.mapNotNull { payload ->
                buildFromPayload(userId, payload)
            }
        } ?: emptyList()
    }

    /**
     * Realtime shape of an activity: the payload stays a raw data string with a version number,
     * and read state is a FirebaseBoolean.
     */
    data class LiveFeedActivityRealtime(
        val activityId: String,
        val threadId: String?,
        val messageId: String?,
        val userId: String,
        val type: String,
        val payload: LiveFeedActivityPayloadRealtime,
        val createdAt: Response.LiveFeedActivityResponseCreatedAt,
        val conversationId: Int?,
        val conversationItemId: Int?,
        val typeId: String?,
        val isRead: FirebaseBoolean
    )

    data class LiveFeedActivityPayloadRealtime(
        val data: String,
        val version: Int
    ) : BaseObject()
}
