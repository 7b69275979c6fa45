/*
 * Shows a feature count on the speed dial's badge by writing it as text and setting the badge
 * card's visibility.
 */
package com.teltador.app.ui.components

import android.widget.TextView

import androidx.cardview.widget.CardView

import com.teltador.app.R

fun TeltadorSpeedDial.updateBadgeView(numberOfFeature: Int, visibility: Int) {
    findViewById<TextView>(R.id.tvBadge).text = numberOfFeature.toString()
    findViewById<CardView>(R.id.cvBadge).visibility = visibility
}
