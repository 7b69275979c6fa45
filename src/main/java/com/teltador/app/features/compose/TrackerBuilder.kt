/*
 * Builds the tracking data for one outgoing email: it can add a 1x1 image to the HTML body and
 * builds the post-processing and create-tracker request bodies. The tracker id and creation time
 * are fixed when the object is built, so every output of one instance shares them. Each method
 * calls getType, which picks BASIC or SMTP from the recipient count, the user's settings and the
 * plan. Use the same instance for the body and the requests so that their ids match.
 */
package com.teltador.app.features.compose

import android.util.Base64
import com.teltador.app.apis.api.Request
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.repository.SettingsRepository
import com.teltador.app.ui.dialog.TeltadorTimePickerDialog
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrackerBuilder (
    private val subject: String,
    private val from: Person,
    private val to: List<Person>,
    private val cc: List<Person>,
    private val bcc: List<Person>,
) {
    companion object {
        private const val TAG = "[TrackerBuilder]"
        enum class TrackerType(val code: String) {
            BASIC("Basic"),
            SMTP("SMTP");
        }
        data class Recipient(
            val name: String,
            val emailAddress: String
        )

        /**
         * Placeholder used when there are no recipients, and as the lone entry for multi-recipient
         * BASIC trackers.
         */
        private val defaultRecipient = Recipient("Someone", "someone@unknow.com")
    }

    private var mType: String? = null

    /**
     * Seconds, not milliseconds: 1700000000123 ms becomes 1700000000.
     */
    private val createdDate: Long = System.currentTimeMillis() / 1000
    private val trackerId = UUID.randomUUID().toString()
    /**
     * Concatenates to, then cc, then bcc; duplicates are kept and counted by getType.
     */
    private val allRecipients = to.plus(cc).plus(bcc).toList()
    /**
     * Takes the first to address, else the first cc, else the first bcc; with no recipients at all
     * it falls back to defaultRecipient.
     */
    private val recipient = allRecipients.firstOrNull()?.toRecipient() ?: defaultRecipient

    suspend fun insertTrackerInMessage(message: String): String {
        return withContext(Dispatchers.Default) {
            if (getType() == TrackerType.BASIC.code) {
                // Basic tracking appends a 1x1 pixel whose URL carries the tracker id and recipient (URL-safe Base64)
                val dataStr = "UID|${trackerId}|${recipient.emailAddress}"
                // Standard Base64 made URL-safe without padding: "ab" encodes to "YWI=", which
                // becomes "YWI".
                val dataBase64 = Base64.encodeToString(dataStr.toByteArray(), Base64.NO_WRAP)
                    .replace("+", "-")
                    .replace("/", "_")
                    .replace("=", "")
                // The host is read from the backend URL setting, so runs point the pixel at the replacement backend
                val imageUrl = "${System.getProperty("teltador.api.url", "https://api.mailtrack.example/")}v3.2/t/image/${dataBase64}.gif"
                "$message<div></div><span><img alt=\"\" width=\"1\" height=\"1\" src=\"$imageUrl\" id=\"gml-${Gapi.currentUserId()}${createdDate}\"/></span>"
            } else {
                // SMTP tracking leaves the body unchanged.
                message
            }
        }
    }

    suspend fun buildPostProcessingAction(draftId: String?, threadId: String?, messageId: String): Request.PostProcessingTrackingBody {
        return withContext(Dispatchers.Default) {
            Request.PostProcessingTrackingBody(
                id = trackerId,
                type = getType(),
                draftId = draftId,
                threadId = threadId,
                messageId = messageId,
                subject = subject,
                from = from.toRecipient(),
                to = Person.arrayToRecipients(to),
                cc = Person.arrayToRecipients(cc),
                bcc = Person.arrayToRecipients(bcc),
                created = createdDate.toString(),
                mute = false,
                recipients = if (getType() == TrackerType.BASIC.code && allRecipients.size > 1) {
                    // With BASIC and two or more recipients, only the placeholder is sent. One
                    // recipient, zero recipients (an empty list) or SMTP send the full combined
                    // list.
                    arrayListOf(defaultRecipient)
                } else {
                    arrayListOf<Recipient>().apply {
                        addAll(Person.arrayToRecipients(allRecipients))
                    }
                },
            )
        }
    }

    suspend fun buildCreateTrackerBody(draftId: String?, threadId: String?, messageId: String?, sendAndLabelAs: List<String>, followUpTime: TeltadorTimePickerDialog.Companion.TimePicked?, sequenceBody : Request.PostProcessingSequenceBody?): Request.CreateTrackerBody {
        return withContext(Dispatchers.Default) {
            Request.CreateTrackerBody(
                id = trackerId,
                type = getType(),
                draftId = draftId,
                threadId = threadId,
                messageId = messageId,
                subject = subject,
                created = createdDate.toString(),
                sendAndLabel = Request.CreateTrackerSendAndLabelBody(true, sendAndLabelAs),
                enrolledSequenceId = sequenceBody?.enrolledSequenceId,
                recipients = Request.CreateTrackerRecipientsBody(
                    all = Person.arrayToRecipients(allRecipients),
                    to = Person.arrayToRecipients(to),
                    cc = Person.arrayToRecipients(cc),
                    bcc = Person.arrayToRecipients(bcc)
                ),
                sequenceVariables = sequenceBody?.variables ?: emptyList(),
            ).apply {
                // A follow-up is attached only when a time was picked. The picked timestamp is
                // converted from milliseconds to seconds, and a null ifnoreply becomes false.
                followUpTime?.let {
                    this.followUp = Request.CreateTrackerFollowUpBody(
                        action = "followup",
                        draftId = draftId,
                        ifnoreply = it.ifnoreply ?: false,
                        state = true,
                        timer = Request.Timer(it.timestamp / 1000),
                    )
                }
            }
        }
    }

    suspend fun getType(): String {
        return withContext(Dispatchers.Default) {
            // mType is checked first; while it is null the type is worked out again on every call,
            // reading the settings each time.
            mType?.let {
                return@withContext it
            }

            val totalRecipients = allRecipients.size

            val settings = SettingsRepository.instance.getOfCurrentUser()

            when {
                // SMTP tracking only applies to messages with 2 to 50 recipients
                totalRecipients > 50 || totalRecipients < 2 -> {
                    TrackerType.BASIC.code
                }
                // Only an explicit false disables SMTP. Missing settings give null, which falls
                // through to the plan check.
                settings?.firebaseSettings?.smtpTracking?.enabled?.value == false -> {
                    TrackerType.BASIC.code
                }
                // For example, 3 recipients with no setting and a plan that allows the feature
                // give SMTP, while 51 recipients give BASIC whatever the plan allows.
                Plan.canUserFeature(Plan.FeatureName.SMTP_TRACKING) -> {
                    TrackerType.SMTP.code
                }
                else -> {
                    TrackerType.BASIC.code
                }
            }
        }
    }
}
