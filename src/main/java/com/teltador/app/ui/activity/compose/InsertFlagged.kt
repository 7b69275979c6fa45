package com.teltador.app.ui.activity.compose

import com.teltador.app.R
import com.teltador.app.ui.components.TeltadorSpeedDial

fun ComposeActivity.insertFlagged(flag: Int) {
    // Any flag other than 8, 16 or 32 is ignored; a missing gsdAction view passes null onward.
    when(flag) {
        8 -> {
            insertTemplateOrSequence(findViewById<TeltadorSpeedDial>(R.id.gsdAction)?.templateSelected)
        }
        16 -> {
            insertTemplateOrSequence(findViewById<TeltadorSpeedDial>(R.id.gsdAction)?.sequenceSelected?.toTemplate())
        }
        32 -> {
            insertMeeting(findViewById<TeltadorSpeedDial>(R.id.gsdAction)?.meetingSelected)
        }
    }
}
