package com.teltador.app.ui.activity.compose

import android.widget.EditText
import com.teltador.app.R

/**
 * Set current subject found in the deep link
 */
internal fun ComposeActivity.applySubject(value: String) {
    // Overwrites any typed subject, and is skipped when etSubject is absent.
    findViewById<EditText>(R.id.etSubject)?.setText(value)
}
