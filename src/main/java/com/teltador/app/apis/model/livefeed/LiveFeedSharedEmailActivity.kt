/*
 * Builds a Room-mapped record of an email shared with the user and renders it as a localized
 * sentence naming the sender and subject. buildFromPayload requires a thread id, a message id, a
 * subject and a sender that PersonData accepts. The sender's PersonData supplies the avatar
 * triple, the display name, the deep copy in clone and part of equality.
 */
package com.teltador.app.apis.model.livefeed

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Embedded
import com.teltador.app.R
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.PersonData
import com.teltador.app.helpers.Logger
import java.util.Formatter
import java.util.Locale

class LiveFeedSharedEmailActivity(
    @ColumnInfo(name = "to_thread_id") val toThreadId: String,
    @ColumnInfo(name = "to_message_id") val toMessageId: String,
    val subject: String,
    @Embedded(prefix = "from_") val from: PersonData
) : BaseLiveFeedActivity() {

    override val icon: Int get() = R.drawable.ic_shared

    override val iconColor get() = R.color.blue_light


    override val pictureUrlData: Triple<String?, String?, String?> get() {
        // The avatar always comes from the sender; there is no current-user fallback.
        return Triple(this.from.email, this.from.name, this.from.pictureUrl)
    }

    override fun buildText(context: Context): String {
        return Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(R.string.livefeed_shared_email), this.from.getDisplayName(context), this.subject).toString()
    }

    /**
     * Copies the sender through from.clone() instead of sharing the same PersonData instance.
     */
    fun clone() = LiveFeedSharedEmailActivity(this.toThreadId, this.toMessageId, this.subject, this.from.clone())

    // Two activities are equal when all their content fields match
    override fun equals(other: Any?): Boolean {
        val other = other as? LiveFeedSharedEmailActivity
        // Sender comparison relies on PersonData's own equals, and hashCode below relies on its
        // hashCode.
        return (other != null && other.toThreadId == this.toThreadId && other.toMessageId == this.toMessageId &&
                other.subject == this.subject && other.from == this.from)
    }

    override fun hashCode(): Int {
        return this.toThreadId.hashCode() + this.toMessageId.hashCode() + this.subject.hashCode() + this.from.hashCode()
    }

    companion object {
        private const val TAG = "[LiveFeedSharedEmailActivity]"

        fun buildFromPayload(payload: Response.LiveFeedActivityPayloadData): LiveFeedSharedEmailActivity? {
            return try {
                val toThreadId = payload.toThreadId
                val toMessageId = payload.toMessageId
                val subject = payload.subject
                // Converted before the null check, so a sender payload that PersonData rejects
                // also discards the whole activity.
                val fromPerson = PersonData.buildFromPayload(payload.fromPerson)
                if (toThreadId == null || toMessageId == null || subject == null || fromPerson == null) {
                    return null
                }
                LiveFeedSharedEmailActivity(
                    toThreadId = toThreadId,
                    toMessageId = toMessageId,
                    subject = subject,
                    from = fromPerson
                )
            } catch (t: Throwable) {
                // Any throw, including one from PersonData parsing, is logged with the payload and
                // yields null.
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${t.localizedMessage}", t)
                null
            }
        }
    }
}
