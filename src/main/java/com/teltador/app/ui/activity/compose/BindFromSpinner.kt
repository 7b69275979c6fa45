/*
 * Wires the sender spinner of the compose screen to an account adapter, preselects an alias, and
 * shows or hides the sender row according to displayAliases.
 */
package com.teltador.app.ui.activity.compose

import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import com.teltador.app.R
import com.teltador.app.helpers.extension.ifGone
import com.teltador.app.helpers.extension.setVisibilityState
import com.teltador.app.ui.adapter.AccountAdapter

/**
 * Returns null when the layout has no llFrom view.
 */
fun ComposeActivity.bindFromSpinner(fromAdapter: AccountAdapter, defaultAliasPosition: Int, displayAliases: Boolean): View? {
    findViewById<Spinner>(R.id.spFrom)?.adapter = fromAdapter
    // The position indexes into the adapter set just above, so these two lines must stay in this
    // order.
    findViewById<Spinner>(R.id.spFrom)?.setSelection(defaultAliasPosition)

    // When the sender row is hidden, the sender's signature is inserted directly.
    return findViewById<LinearLayout>(R.id.llFrom)
        ?.setVisibilityState(displayAliases)
        ?.ifGone {
            insertSignatureOfSender()
        }
}
