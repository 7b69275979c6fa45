/*
 * Adds one action to the speed dial's action view, built from an id, drawable, two colors and a
 * label resolved from a string resource.
 */
package com.teltador.app.ui.components

import com.teltador.app.R
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.leinardi.android.speeddial.SpeedDialView

/**
 * The label is set as not clickable, so the label itself does not react to taps.
 */
fun TeltadorSpeedDial.addBuiltActionItem(
    id: Int,
    icon: Int,
    backgroundColor: Int,
    iconTintColor: Int,
    label: Int
) = findViewById<SpeedDialView>(R.id.sdvActions).addActionItem(
    SpeedDialActionItem.Builder(id, icon)
        .setFabBackgroundColor(backgroundColor)
        .setFabImageTintColor(iconTintColor)
        .setLabel(context.getString(label))
        .setLabelClickable(false)
        .create())
