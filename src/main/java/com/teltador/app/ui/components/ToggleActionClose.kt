/*
 * Collapses the speed dial's action view by calling its close method.
 */
package com.teltador.app.ui.components

import com.teltador.app.R
import com.leinardi.android.speeddial.SpeedDialView

fun TeltadorSpeedDial.closeActionsView() {
    findViewById<SpeedDialView>(R.id.sdvActions).close()
}
