package com.teltador.app.ui.activity.compose

import android.widget.EditText
import com.teltador.app.R

/**
 * Replace the current subject with the received one
 */
internal fun ComposeActivity.replaceSubject(newSubject: String) {
    // Does nothing if the layout has no etSubject view.
    findViewById<EditText>(R.id.etSubject)?.setText(newSubject)
}
