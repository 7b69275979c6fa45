/*
 * Stores a picked time in the speed dial's followUpTime property.
 */
package com.teltador.app.ui.components

import com.teltador.app.ui.dialog.TeltadorTimePickerDialog

fun TeltadorSpeedDial.applyFollowUpTime(time: TeltadorTimePickerDialog.Companion.TimePicked) {
    followUpTime = time
}
