/*
 * Builds a meeting entry from a live feed payload and derives its text, icon and color from the
 * action string. buildFromPayload returns an entry only when the action, event link, invitee email
 * and timestamp are all present, and returns null otherwise or on any exception. Icon and color
 * treat every action other than "book" and "cancel" alike, and the picture shows only the
 * invitee's email.
 */
package com.teltador.app.apis.model.livefeed

import android.content.Context
import android.text.format.DateUtils
import androidx.room.ColumnInfo
import com.teltador.app.R
import com.teltador.app.apis.api.Response
import com.teltador.app.helpers.Logger
import java.util.Formatter
import java.util.Locale

/**
 * ColumnInfo fixes snake_case column names in the Room table for the three camelCase fields.
 */
class LiveFeedMeetingActivity(
        val action: String,
        @ColumnInfo(name = "event_link") val eventLink: String,
        @ColumnInfo(name = "invitee_email") val inviteeEmail: String,
        @ColumnInfo(name = "meeting_timestamp") val meetingTimestamp: Long
) : BaseLiveFeedActivity() {
    companion object {
        private const val TAG = "[LiveFeedMeetingActivity]"
        
        fun buildFromPayload(payload: Response.LiveFeedActivityPayloadData): LiveFeedMeetingActivity? {
            try {
                val action = payload.action
                val eventLink = payload.eventLink
                val inviteeEmail = payload.inviteeEmail
                val meetingTimestamp = payload.meetingTimestamp
                
                // Each field is checked for null, and the smart casts then let them pass as
                // non-null constructor arguments.
                if (action != null && eventLink != null && inviteeEmail != null && meetingTimestamp != null) {
                    return LiveFeedMeetingActivity(
                            action,
                            eventLink,
                            inviteeEmail,
                            meetingTimestamp
                    )
                }
            } catch (e: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${e.localizedMessage}", e)
            }
            
            return null
        }
    }
    
    override fun buildText(context: Context): String {
        var textString: String = ""
        var textFormatArgs: List<String> = listOf()
        
        // The timestamp is read as milliseconds since the epoch. day gives an abbreviated month
        // and day without the year, and hour gives only the time, both in the device's format.
        val day = DateUtils.formatDateTime(context, meetingTimestamp, DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_NO_YEAR)
        val hour = DateUtils.formatDateTime(context, meetingTimestamp, DateUtils.FORMAT_SHOW_TIME)
        
        // All three known actions pass the same arguments in the same order: invitee email, day,
        // hour.
        when (action) {
            "book" -> {
                textString = context.getString(R.string.livefeed_meeting_booked)
                textFormatArgs = listOf(inviteeEmail, day, hour)
            }
            
            "cancel" -> {
                textString = context.getString(R.string.livefeed_meeting_cancelled)
                textFormatArgs = listOf(inviteeEmail, day, hour)
            }
            
            "reschedule" -> {
                textString = context.getString(R.string.livefeed_meeting_rescheduled)
                textFormatArgs = listOf(inviteeEmail, day, hour)
            }
            
            else -> {
                // Unknown action: the text stays empty
            }
        }
        
        // For an unknown action the format string is empty and no arguments are given, so the
        // result is an empty string.
        return Formatter(StringBuilder(), Locale.getDefault())
                .format(textString, *textFormatArgs.toTypedArray())
                .toString()
    }
    
    /**
     * A "reschedule" action falls to the generic calendar icon, as does any unknown action.
     */
    override val icon: Int get() {
        return when (action) {
            "book" -> R.drawable.ic_baseline_event_available
            "cancel" -> R.drawable.ic_baseline_event_busy
            else -> R.drawable.ic_date_range
        }
    }
    
    override val iconColor: Int get() {
        return when (action) {
            "book" -> R.color.blue_light
            "cancel" -> R.color.teltador_red
            else -> R.color.grey_light_75
        }
    }
    
    fun clone(): LiveFeedMeetingActivity {
        return LiveFeedMeetingActivity(action, eventLink, inviteeEmail, meetingTimestamp)
    }
    
    override fun equals(other: Any?): Boolean {
        return if (other is LiveFeedMeetingActivity) {
            other.hashCode() == hashCode()
        } else {
            false
        }
    }
    
    override fun hashCode(): Int {
        return action.hashCode() + eventLink.hashCode() + inviteeEmail.hashCode() + meetingTimestamp.hashCode()
    }
    
    override val pictureUrlData: Triple<String, String?, String?> get() {
        return Triple(inviteeEmail, null, null)
    }
}
