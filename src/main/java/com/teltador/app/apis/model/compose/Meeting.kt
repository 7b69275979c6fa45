/*
 * A Room entity for an active meeting type of a user, keyed by meeting_type_id and user_id. It is
 * cascade-deleted with the User. Its list identifier derives from those two keys, but equals and
 * hashCode depend only on hashtag. buildFromPayloads maps server payloads to meetings for the
 * current user. It skips inactive ones and returns an empty list when no user is signed in.
 */
package com.teltador.app.apis.model.compose

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.Ignore
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Logger

@Entity(tableName = "meeting", primaryKeys = ["meeting_type_id", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_meeting_fk")])
class Meeting(@ColumnInfo(name = "user_id") val userId: String,
              @ColumnInfo(name = "meeting_type_id") val meetingTypeId: String,
              @ColumnInfo(name = "owner_email") val ownerEmail: String,
              @ColumnInfo(name = "meeting_title") val meetingTitle: String,
              val hashtag: String) : BaseListItem() {
    @Ignore override val identifier = meetingTypeId.hashCode() + userId.hashCode()
    /**
     * template and isInserted are not stored by Room and are not carried by copy(), which resets
     * them to null and false.
     */
    @Ignore var template: String? = null
    @Ignore var isInserted = false


    override fun copy() = Meeting(userId, meetingTypeId, ownerEmail, meetingTitle, hashtag)

    override fun equals(other: Any?): Boolean {
        val otherMeeting = other as? Meeting
        // other is null or not a Meeting: the safe call gives null, which never equals the
        // non-null hashtag, so the result is false. Two meetings with the same hashtag but
        // different types compare equal.
        return otherMeeting?.hashtag == hashtag
    }

    override fun hashCode(): Int {
        return hashtag.hashCode()
    }

    companion object {
        private const val TAG = "[Meeting]"

        fun buildFromPayload(userId: String, payload: Response.MeetingBasic): Meeting? {
            return try {
                // An inactive payload yields null, which mapNotNull in buildFromPayloads drops,
                // just as it drops payloads whose building threw.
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
            return Gapi.currentUserId()?.let { currentUserId ->
                payloads.mapNotNull { buildFromPayload(currentUserId, it) }
            } ?: emptyList()
        }
    }
}
