/*
 * Turns a live-feed payload about a sequence into a Room-mapped record, then renders it as a
 * localized sentence and an avatar source. buildFromPayload checks and flattens the payload.
 * buildText picks one of five string resources from the enrolled and share flags and the recipient
 * count, and gets the executed action's wording from getLocalizedAction. currentUser is not a
 * constructor field, so the caller must set it before pictureUrlData is read for the fallback
 * avatar. clone, equals and hashCode all leave it out.
 */
package com.teltador.app.apis.model.livefeed

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Ignore
import com.teltador.app.R
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.user.User
import com.teltador.app.helpers.Logger
import java.util.Formatter
import java.util.Locale

class LiveFeedSequenceActivity(
    val enrolled: Boolean,
    val share: Boolean,
    @ColumnInfo(name = "action_executed") val actionExecuted: String?,
    @ColumnInfo(name = "first_recipient_name") val firstRecipientName: String?,
    @ColumnInfo(name = "recipients_length") val recipientsLength: Int,
    @ColumnInfo(name = "sequence_name") val sequenceName: String,
    @ColumnInfo(name = "sequence_owner") val sequenceOwner: String?,
    @ColumnInfo(name = "picture_url") val pictureUrl: String?
) : BaseLiveFeedActivity() {
    @Ignore var currentUser: User? = null

    override val icon get() = R.drawable.ic_device_hub

    override val iconColor get() = R.color.grey_light_75


    /**
     * The sequence owner's picture is used only when both sequenceOwner and pictureUrl are
     * present, and the owner string then fills both the first and second slots. If either is null
     * it falls back to currentUser, and a null user gives ("", null, null).
     */
    override val pictureUrlData: Triple<String?, String?, String?> get() {
        return if (this.sequenceOwner != null && this.pictureUrl != null) {
            Triple(this.sequenceOwner, this.sequenceOwner, this.pictureUrl)
        } else {
            Triple(this.currentUser?.email ?: "", this.currentUser?.displayName, this.currentUser?.getPictureUrl(true))
        }
    }

    /**
     * Enrolled wins over share, and share wins over the next-step text. For example, enrolled =
     * true and share = true with recipientsLength 3 formats livefeed_sequence_enrolled_multiple
     * with "3" and the sequence name. A count of 0 or 1 takes the single-recipient form, where a
     * missing firstRecipientName becomes "".
     */
    override fun buildText(context: Context): String {
        return if (this.enrolled) {
            if (this.recipientsLength > 1) {
                val messageResid = R.string.livefeed_sequence_enrolled_multiple
                Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(messageResid), *arrayOf(this.recipientsLength.toString(), this.sequenceName)).toString()
            } else {
                val messageResid = R.string.livefeed_sequence_enrolled
                Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(messageResid), this.firstRecipientName ?: "", this.sequenceName).toString()
            }
        } else if (this.share) {
            val messageResid = R.string.livefeed_sequence_shared
            Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(messageResid), this.sequenceOwner ?: "", this.sequenceName).toString()
        } else {
            // Resolved before the count check because both next-step forms pass it as the last
            // format argument.
            val action = getLocalizedAction(context)
            if (this.recipientsLength > 1) {
                val messageResid = R.string.livefeed_sequence_next_step_multiple
                Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(messageResid), *arrayOf(this.recipientsLength.toString(), this.sequenceName, action)).toString()
            } else {
                val messageResid = R.string.livefeed_sequence_next_step
                Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(messageResid), this.firstRecipientName ?: "", this.sequenceName, action).toString()
            }

        }
    }

    private fun getLocalizedAction(context: Context): String {
        // Matching is exact and case-sensitive on the action text, so a null or any other wording
        // falls to else.
        val messageResid = when (this.actionExecuted) {
            "Email archived" -> R.string.livefeed_sequence_email_archived
            "Conversation status changed" -> R.string.livefeed_sequence_status_changed
            "Email sent" -> R.string.livefeed_sequence_email_sent
            "Conversation shared" -> R.string.livefeed_sequence_conversation_shared
            "Label removed" -> R.string.livefeed_sequence_label_removed
            "Note added" -> R.string.livefeed_sequence_note_added
            "Conversation snoozed" -> R.string.livefeed_sequence_snoozed
            "Label added" -> R.string.livefeed_sequence_label_added
            "Tags removed" -> R.string.livefeed_sequence_tag_removed
            "Tags added" -> R.string.livefeed_sequence_tag_added
            "Conversation assigned to most free user" -> R.string.livefeed_sequence_assigned_to_free_user
            "Kanban card added" -> R.string.livefeed_sequence_card_added
            "Conversation assigned to" -> R.string.livefeed_sequence_assigned_to
            else -> null
        }

        if (messageResid != null) {
            return context.getString(messageResid)
        } else {
            // An unknown action is logged but not fatal; the raw action text, or "" when null, is
            // shown untranslated.
            Logger.error(TAG, "[:getLocalizedAction] Unhandled action: $actionExecuted", Exception("Unhandled sequence action"))
            return actionExecuted ?: ""
        }
    }

    /**
     * Copies only the constructor fields, so the copy's currentUser starts as null.
     */
    fun clone() = LiveFeedSequenceActivity(
        this.enrolled,
        this.share,
        this.actionExecuted,
        this.firstRecipientName,
        this.recipientsLength,
        this.sequenceName,
        this.sequenceOwner,
        this.pictureUrl
    )

    // Two activities are equal when all their content fields match
    override fun equals(other: Any?): Boolean {
        val other = other as? LiveFeedSequenceActivity
        return (other != null && other.enrolled == enrolled && other.share == share &&
            other.actionExecuted == actionExecuted && other.firstRecipientName == firstRecipientName &&
            other.recipientsLength == recipientsLength && other.sequenceName == sequenceName &&
            other.sequenceOwner == sequenceOwner && other.pictureUrl == pictureUrl)
    }

    /**
     * Sums the same fields that equals compares, so equal objects get equal hashes. currentUser is
     * excluded from both.
     */
    override fun hashCode(): Int {
        return this.enrolled.hashCode() + this.share.hashCode() + (this.actionExecuted?.hashCode() ?: 0) + (this.firstRecipientName?.hashCode()
            ?: 0) + this.recipientsLength + this.sequenceName.hashCode() + (this.sequenceOwner?.hashCode()
            ?: 0) + (this.pictureUrl?.hashCode() ?: 0)
    }

    companion object {
        private const val TAG = "[LiveFeedSequenceActivity]"

        fun buildFromPayload(payload: Response.LiveFeedActivityPayloadData): LiveFeedSequenceActivity? {
            return try {
                // sequenceName is the only required payload field; without it no activity is
                // built.
                val sequenceName = payload.sequenceName ?: return null
                // Only the first recipient is named, by its name when non-empty and otherwise by
                // its email address. recipientsLength still counts the whole list, so buildText
                // can report "3" while naming no one.
                val recipient = payload.recipients?.firstOrNull()
                LiveFeedSequenceActivity(
                    enrolled = payload.enrolled ?: false,
                    share = payload.share ?: false,
                    actionExecuted = payload.actionExecuted,
                    firstRecipientName = if (recipient?.name?.isNotEmpty() == true) recipient.name else recipient?.emailAddress,
                    recipientsLength = payload.recipients?.size ?: 0,
                    sequenceName = sequenceName,
                    sequenceOwner = payload.sequenceOwner,
                    pictureUrl = payload.pictureUrl
                )
            } catch (t: Throwable) {
                // Any exception while building is logged with the payload and turned into null, so
                // callers only have to handle a missing activity.
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${t.localizedMessage}", t)
                null
            }
        }
    }
}
