/*
 * Models one status or assignment event on a ticket thread as a Room row whose key is the thread,
 * user, type and creation second, and whose rows are deleted with their parent Thread row. Rows
 * come from server payloads through buildFromPayload and buildFromPayloads, or are made locally
 * for the signed-in user through buildFrom. The raw type string chooses which localized format
 * string the display methods use, and those methods fill it with Formatter in the default locale.
 * Times are stored in seconds and multiplied by 1000 before they are formatted.
 */
package com.teltador.app.apis.model.sharing

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import com.teltador.app.R
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.RelativeDate
import java.util.Formatter
import java.util.Locale

/**
 * The composite key means two events with the same thread, user, type and second map to one row.
 * The foreign key pairs (thread_id, user_id) with Thread's (id, user_id), so a row can only exist
 * for a thread stored under the same user.
 */
@Entity(tableName = "ticket_activity", primaryKeys = ["thread_id", "user_id", "type", "created"],
    foreignKeys = [ForeignKey(entity = Thread::class, parentColumns = ["id", "user_id"], childColumns = ["thread_id", "user_id"], onDelete = ForeignKey.CASCADE)])
class TicketActivity(@ColumnInfo(name = "thread_id") val threadId: String,
                     @ColumnInfo(name = "user_id") val userId: String,
                     val type: String,
                     val created: Long,
                     @ColumnInfo(name = "trigger_by_user_email") val triggerByUserEmail: String,
                     @ColumnInfo(name = "trigger_by_user_name") val triggerByUserName: String,
                     @ColumnInfo(name = "trigger_by_user_picture_url") val triggerByUserPictureUrl: String,
                     @ColumnInfo(name = "impacted_user_name") val impactedUserName: String?,
                     @ColumnInfo(name = "impacted_user_email") val impactedUserEmail: String?,
                     @ColumnInfo(name = "impacted_user_picture_url") val impactedUserPictureUrl: String?): BaseListItem() {
    /**
     * The ids equal the raw type strings that every when block below compares against. The type
     * column is a plain String, so a value outside these four falls through each branch.
     */
    enum class TicketActivityTypes(val id: String) {
        ASSIGNED("ASSIGNED"),
        OPENED("OPENED"),
        PENDING("PENDING"),
        CLOSED("CLOSED")
    }

    companion object {
        const val TAG = "[TicketActivity]"

        /**
         * Any Throwable raised while the payload is read is caught and logged with the whole
         * payload, and the method then returns null rather than throwing. The trigger name joins
         * first and last name with one space. All three impacted fields stay null when
         * impactedUserId is null.
         */
        fun buildFromPayload(threadId: String, userId: String, payload: Response.Activity): TicketActivity? {
            return try {
                TicketActivity(threadId = threadId,
                               userId = userId,
                               type = payload.type,
                               created = payload.created,
                               triggerByUserEmail = payload.triggerByUserId.email,
                               triggerByUserName = "${payload.triggerByUserId.firstName} ${payload.triggerByUserId.lastName}",
                               triggerByUserPictureUrl = payload.triggerByUserId.pictureUrl,
                               impactedUserName = payload.impactedUserId?.run { "$firstName $lastName" },
                               impactedUserEmail = payload.impactedUserId?.email,
                               impactedUserPictureUrl = payload.impactedUserId?.pictureUrl)
            } catch (error: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${error.localizedMessage}", error)
                null
            }
        }

        /**
         * Payloads that fail to build are dropped without an error, and the rest keep their input
         * order, so the result can be shorter than the input.
         */
        fun buildFromPayloads(threadId: String, userId: String, payloads: List<Response.Activity>): List<TicketActivity> {
            val ticketActivities = mutableListOf<TicketActivity>()
            payloads.forEach { ticketActivityPayload ->
                buildFromPayload(threadId, userId, ticketActivityPayload)?.run {
                    ticketActivities.add(this)
                }
            }
            return ticketActivities
        }

        /**
         * Builds an event triggered by the current user, with that user's email used as both the
         * owning userId and the trigger email. Integer division converts milliseconds to whole
         * seconds, so 12_345 ms is stored as 12.
         */
        fun buildFrom(threadId: String, type: String, currentUser: User): TicketActivity {
            return TicketActivity(threadId = threadId,
                                  userId = currentUser.email,
                                  type = type,
                                  created = System.currentTimeMillis() / 1000,
                                  triggerByUserEmail = currentUser.email,
                                  triggerByUserName = currentUser.displayName,
                                  triggerByUserPictureUrl = currentUser.getPictureUrl(true),
                                  impactedUserName = null,
                                  impactedUserEmail = null,
                                  impactedUserPictureUrl = null)
        }
    }

    @delegate:Ignore
    override val identifier: Int by lazy {
        threadId.hashCode() +
                userId.hashCode() +
                type.hashCode() +
                created.hashCode()
    }

    /**
     * ASSIGNED, PENDING and CLOSED fill the trigger name and an absolute date, while OPENED fills
     * only the date. An unknown type leaves the pattern as "", so the result is an empty string.
     */
    fun buildSummary(context: Context): String {
        var summary = ""
        var arguments = listOf<String>()
        val createdAt = Helper.formatDate(created * 1000, context)

        when {
            type == TicketActivityTypes.ASSIGNED.id -> {
                summary = context.getString(R.string.activity_assigned_summary)
                arguments = listOf(triggerByUserName, createdAt)
            }
            type == TicketActivityTypes.OPENED.id -> {
                summary = context.getString(R.string.activity_opened_summary)
                arguments = listOf(createdAt)
            }
            type == TicketActivityTypes.PENDING.id -> {
                summary = context.getString(R.string.activity_pending_summary)
                arguments = listOf(triggerByUserName, createdAt)
            }
            type == TicketActivityTypes.CLOSED.id -> {
                summary = context.getString(R.string.activity_closed_summary)
                arguments = listOf(triggerByUserName, createdAt)
            }
        }

        // Formatter ignores extra arguments, but it throws a MissingFormatArgumentException when
        // the string resource has more placeholders than the list supplies.
        return Formatter(StringBuilder(), Locale.getDefault()).format(summary, *arguments.toTypedArray()).toString()
    }

    /**
     * Only ASSIGNED looks at impactedUserName. With a name it uses the two-argument string, and
     * with null it uses the "to anyone" string with just the trigger name. An unknown type returns
     * "".
     */
    fun buildDescription(context: Context): String {
        var description = ""
        var arguments = listOf<String>()

        when {
            type == TicketActivityTypes.ASSIGNED.id -> {
                if (impactedUserName != null) {
                    description = context.getString(R.string.activity_assigned_description)
                    arguments = listOf(triggerByUserName, impactedUserName)
                } else {
                    description = context.getString(R.string.activity_assigned_to_anyone_description)
                    arguments = listOf(triggerByUserName)
                }
            }
            type == TicketActivityTypes.OPENED.id -> {
                // Returned as is, without going through the formatter
                return context.getString(R.string.activity_opened_description)
            }
            type == TicketActivityTypes.PENDING.id -> {
                description = context.getString(R.string.activity_pending_description)
                arguments = listOf(triggerByUserName)
            }
            type == TicketActivityTypes.CLOSED.id -> {
                description = context.getString(R.string.activity_closed_description)
                arguments = listOf(triggerByUserName)
            }
        }

        return Formatter(StringBuilder(), Locale.getDefault()).format(description, *arguments.toTypedArray()).toString()
    }

    /**
     * Maps the event type onto a ticket status. ASSIGNED and any unknown type give null, because
     * neither changes the status.
     */
    val threadAssignmentStatusType: ThreadAssignment.TicketStatus? get() {
        return when {
            type == TicketActivityTypes.OPENED.id -> ThreadAssignment.TicketStatus.OPEN
            type == TicketActivityTypes.PENDING.id -> ThreadAssignment.TicketStatus.PENDING
            type == TicketActivityTypes.CLOSED.id -> ThreadAssignment.TicketStatus.CLOSED
            else -> null
        }
    }

    /**
     * Only OPENED events hide the avatar. Every other type, including an unknown one, shows it.
     */
    fun shouldDisplayAvatar(): Boolean {
        return type != TicketActivityTypes.OPENED.id
    }

    /**
     * Uses a relative time instead of the absolute date that buildSummary uses. There is no
     * ASSIGNED branch, so an assignment event, like any unknown type, yields "".
     */
    fun buildConversationSummary(context: Context): String {
        var statusSummary = ""
        var arguments = listOf<String>()
        val createdAt = RelativeDate.toRelative(context, created * 1000)

        when {
            type == TicketActivityTypes.OPENED.id -> {
                statusSummary = context.getString(R.string.conversation_status_someone_opened)
                arguments = listOf(triggerByUserName, createdAt)
            }
            type == TicketActivityTypes.PENDING.id -> {
                statusSummary = context.getString(R.string.conversation_status_someone_pending)
                arguments = listOf(triggerByUserName, createdAt)
            }
            type == TicketActivityTypes.CLOSED.id -> {
                statusSummary = context.getString(R.string.conversation_status_someone_closed)
                arguments = listOf(triggerByUserName, createdAt)
            }
        }

        return Formatter(StringBuilder(), Locale.getDefault()).format(statusSummary, *arguments.toTypedArray()).toString()
    }

    /**
     * Returns a new instance holding all ten fields, typed as TicketActivity rather than the base
     * type.
     */
    override fun copy(): TicketActivity {
        return TicketActivity(threadId = threadId,
                              userId = userId,
                              type = type,
                              created = created,
                              triggerByUserEmail = triggerByUserEmail,
                              triggerByUserName = triggerByUserName,
                              triggerByUserPictureUrl = triggerByUserPictureUrl,
                              impactedUserName = impactedUserName,
                              impactedUserEmail = impactedUserEmail,
                              impactedUserPictureUrl = impactedUserPictureUrl)
    }

    /**
     * Equality compares every field summed below one by one.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is TicketActivity) return false
        return threadId == other.threadId &&
                userId == other.userId &&
                type == other.type &&
                created == other.created &&
                triggerByUserEmail == other.triggerByUserEmail &&
                triggerByUserName == other.triggerByUserName &&
                triggerByUserPictureUrl == other.triggerByUserPictureUrl &&
                impactedUserEmail == other.impactedUserEmail &&
                impactedUserName == other.impactedUserName &&
                impactedUserPictureUrl == other.impactedUserPictureUrl
    }

    /**
     * A null impacted field adds 0, so two activities that differ only by a missing impacted user
     * still hash differently from ones that have it.
     */
    override fun hashCode(): Int {
        return super.hashCode() +
                threadId.hashCode() +
                userId.hashCode() +
                type.hashCode() +
                created.hashCode() +
                triggerByUserEmail.hashCode() +
                triggerByUserName.hashCode() +
                triggerByUserPictureUrl.hashCode() +
                (impactedUserEmail?.hashCode() ?: 0) +
                (impactedUserName?.hashCode() ?: 0) +
                (impactedUserPictureUrl?.hashCode() ?: 0)
    }
}
