/*
 * Copies the draft's subject into the subject field and, when a position is given, selects that
 * entry in the sender spinner.
 */
package com.teltador.app.ui.activity.compose

import android.widget.EditText
import android.widget.Spinner
import com.teltador.app.R

fun ComposeActivity.syncSelectedAccount(position: Int?) {
    findViewById<EditText>(R.id.etSubject).setText(mComposeViewModel.draft.subject)
    position?.let {
        findViewById<Spinner?>(R.id.spFrom)?.let { spinner ->
            spinner.setSelection(position)
        }
    }
}
