/*
 * Turns a live feed payload into an assignment entry and renders its feed line from the viewer's
 * point of view. buildFromPayload builds both people and yields null when either is missing or
 * anything throws. buildText picks one of four string resources by comparing each person's email
 * with Gapi.currentUserId() and fills in the names and the subject, while the assigner supplies
 * the picture.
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

/**
 * The Room prefixes keep the two embedded PersonData column sets apart, so assignee and assigner
 * fields do not collide.
 */
class LiveFeedAssignmentActivity(
        val subject: String?,
        @Embedded(prefix = "assignee_") val assignee: PersonData,
        @Embedded(prefix = "assigner_") val assigner: PersonData
) : BaseLiveFeedActivity() {
    companion object {
        private const val TAG = "[LiveFeedAssignmentActivity]"
        
        fun buildFromPayload(payload: Response.LiveFeedActivityPayloadData): LiveFeedAssignmentActivity? {
            try {
                val assignee = PersonData.buildFromPayload(payload.assignee)
                val assigner = PersonData.buildFromPayload(payload.assigner)
                
                // Both people are required, and a payload missing either yields null, while a null
                // subject is kept as is.
                if (assignee != null && assigner != null) {
                    return LiveFeedAssignmentActivity(
                            payload.subject,
                            assignee,
                            assigner
                    )
                }
            } catch (e: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${e.localizedMessage}", e)
            }
            
            return null
        }
    }
    
    override fun buildText(context: Context): String {
        var textString: String
        var textFormatArgs: List<String> = listOf()
        
        // The self-to-self case must be tested first, since each of the next two branches would
        // also match it.
        if (assigner.email == Gapi.currentUserId() && assignee.email == Gapi.currentUserId()) {
            textString = context.getString(R.string.livefeed_assignment_you_to_you)
            textFormatArgs = listOf(subject ?: "")
        } else if (assigner.email == Gapi.currentUserId()) {
            textString = context.getString(R.string.livefeed_assignment_you)
            textFormatArgs = listOf(assignee.name, subject ?: "")
        } else if (assignee.email == Gapi.currentUserId()) {
            textString = context.getString(R.string.livefeed_assignment_to_you)
            textFormatArgs = listOf(assigner.name, subject ?: "")
        } else {
            textString = context.getString(R.string.livefeed_assignment)
            // In the general case the resource takes three arguments in the order assigner,
            // assignee, subject, and a null subject is passed as an empty string.
            textFormatArgs = listOf(assigner.name, assignee.name, subject ?: "")
        }
        
        // Arguments are applied by position with the default locale, so each branch's order must
        // match its resource's placeholders.
        return Formatter(StringBuilder(), Locale.getDefault())
                .format(textString, *textFormatArgs.toTypedArray())
                .toString()
    }
    
    fun clone(): LiveFeedAssignmentActivity {
        return LiveFeedAssignmentActivity(subject, assignee.clone(), assigner.clone())
    }
    
    override fun equals(other: Any?): Boolean {
        return if (other is LiveFeedAssignmentActivity) {
            other.hashCode() == hashCode()
        } else {
            false
        }
    }
    
    override fun hashCode(): Int {
        return subject.hashCode() + assignee.hashCode() + assigner.hashCode()
    }
    
    override val icon: Int get() {
        return R.drawable.ic_outline_assignment_ind
    }
    
    override val iconColor: Int get() {
        return R.color.blue_light
    }
    
    /**
     * Shows the assigner as the entry's picture: the email, then the name and the picture URL.
     */
    override val pictureUrlData: Triple<String, String?, String?> get() {
        return Triple(assigner.email, assigner.name, assigner.pictureUrl)
    }
}
