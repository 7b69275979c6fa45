/*
 * Inserts the meeting's template at the body cursor, once per Meeting, if the view model returns
 * one.
 */
package com.teltador.app.ui.activity.compose

import com.teltador.app.R
import com.teltador.app.apis.model.compose.Meeting
import com.teltador.app.ui.components.MessageWebView

internal suspend fun ComposeActivity.applyMeeting(meeting: Meeting?) {
    if (meeting?.isInserted == false) {
        val meetingTemplate = mComposeViewModel.getMeetingTemplate(this, meeting.meetingTypeId)

        meetingTemplate?.let {
            findViewById<MessageWebView>(R.id.mwvBody)?.insertAtCursor(it)
            // Set only after inserting, so a null template leaves it open for a later call.
            meeting.isInserted = true
        }
    }
}
