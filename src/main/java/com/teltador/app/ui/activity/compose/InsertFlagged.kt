package com.teltador.app.ui.activity.compose

import com.teltador.app.R
import com.teltador.app.ui.components.TeltadorSpeedDial

fun ComposeActivity.insertFlagged(flag: Int) {
    // Any flag other than FLAG_ACTION_TEMPLATES, FLAG_ACTION_SEQUENCES or
    // FLAG_ACTION_MEETING_SCHEDULER is ignored; a missing gsdAction view passes null onward.
    when(flag) {
        TeltadorSpeedDial.FLAG_ACTION_TEMPLATES -> {
            insertTemplateOrSequence(findViewById<TeltadorSpeedDial>(R.id.gsdAction)?.templateSelected)
        }
        TeltadorSpeedDial.FLAG_ACTION_SEQUENCES -> {
            insertTemplateOrSequence(findViewById<TeltadorSpeedDial>(R.id.gsdAction)?.sequenceSelected?.toTemplate())
        }
        TeltadorSpeedDial.FLAG_ACTION_MEETING_SCHEDULER -> {
            insertMeeting(findViewById<TeltadorSpeedDial>(R.id.gsdAction)?.meetingSelected)
        }
    }
}
