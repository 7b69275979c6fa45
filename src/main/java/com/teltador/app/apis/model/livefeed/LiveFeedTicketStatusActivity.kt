/*
 * Models one live feed entry recording that a ticket's status changed, keeping the subject, the
 * raw status code and the acting person embedded under a prefix. buildFromPayload builds it from
 * the payload's subject, new status and person, or returns null when one is missing or reading
 * throws. buildText localizes the status and fills either the "you" string or the named string.
 * The icon and its color are chosen from the same raw status.
 */
package com.teltador.app.apis.model.livefeed

import android.content.Context
import androidx.room.Embedded
import com.teltador.app.R
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.PersonData
import com.teltador.app.helpers.Logger
import java.util.Formatter
import java.util.Locale

class LiveFeedTicketStatusActivity(
    val subject: String,
    val status: String,
    @Embedded(prefix = "person_") val person: PersonData
) : BaseLiveFeedActivity() {

    override val pictureUrlData get() = Triple(
        person.email,
        person.name,
        person.pictureUrl
    )

    override fun buildText(context: Context): String {
        // Only "open", "pending" and "closed" are localized. Any other status is shown as its raw
        // code.
        val statusText = when (status) {
            "open" -> context.getString(R.string.opened)
            "pending" -> context.getString(R.string.pending)
            "closed" -> context.getString(R.string.status_closed)
            else -> status
        }

        val text: String
        val args: List<String?>
        // When the acting person's email equals Gapi.currentUserId(), the name is dropped and only
        // subject and status are passed. The two strings therefore take different argument counts.
        when {
            person.email == Gapi.currentUserId() -> {
                text = context.getString(R.string.livefeed_ticket_status_you)
                args = listOf(
                    subject,
                    statusText
                )
            }
            else -> {
                text = context.getString(R.string.livefeed_ticket_status)
                args = listOf(
                    person.name,
                    subject,
                    statusText
                )
            }
        }

        return Formatter(StringBuilder(), Locale.getDefault())
            .format(text, *args.toTypedArray())
            .toString()
    }

    /**
     * "open" and any unknown status share the default icon here. They also share the red color
     * below.
     */
    override val icon: Int get() {
        return when (status) {
            "closed" -> R.drawable.ic_outline_assignment_turned_in
            "pending" -> R.drawable.ic_outline_assignment_late
            else -> R.drawable.ic_assignment
        }
    }

    override val iconColor: Int get() {
        return when (status) {
            "closed" -> R.color.green_close
            "pending" -> R.color.orange_pending
            else -> R.color.teltador_red
        }
    }

    fun clone(): LiveFeedTicketStatusActivity {
        return LiveFeedTicketStatusActivity(subject, status, person.clone())
    }

    override fun equals(other: Any?): Boolean {
        val otherObject = other as? LiveFeedTicketStatusActivity

        return when {
            otherObject == null -> false
            // Equality compares subject, status and person field by field.
            otherObject.subject == subject &&
                otherObject.status == status &&
                otherObject.person == person -> true
            else -> false
        }
    }

    /**
     * The hash is the sum of the three field hashes, matching the fields compared in equals.
     */
    override fun hashCode(): Int {
        var hash = 0

        hash += subject.hashCode()
        hash += status.hashCode()
        hash += person.hashCode()

        return hash
    }

    companion object {
        private const val TAG = "[LiveFeedTicketStatusActivity]"

        /**
         * The payload's newStatus becomes status. Missing subject, status or person gives null,
         * and any throwable is logged with the payload before returning null.
         */
        fun buildFromPayload(payload: Response.LiveFeedActivityPayloadData): LiveFeedTicketStatusActivity? {
            return try {

                val subject = payload.subject
                val status = payload.newStatus
                val person = PersonData.buildFromPayload(payload.person)

                return when {
                    subject != null && status != null && person != null -> LiveFeedTicketStatusActivity(
                        subject,
                        status,
                        person
                    )
                    else -> null
                }
            } catch (throwable: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${throwable.localizedMessage}", throwable)
                null
            }
        }
    }
}
