/*
 * Hides the speed dial's action view by disabling it and setting it to GONE, so it takes no layout
 * space.
 */
package com.teltador.app.ui.components

import android.view.View

import com.teltador.app.R
import com.leinardi.android.speeddial.SpeedDialView

fun TeltadorSpeedDial.hideActionsView() {
    findViewById<SpeedDialView>(R.id.sdvActions).isEnabled = false
    findViewById<SpeedDialView>(R.id.sdvActions).visibility = View.GONE
}
