/*
 * Hides the iAppendRecipients icon and shows the llCcBcc row; if either view is absent, that step
 * is just skipped.
 */
package com.teltador.app.ui.activity.compose

import android.view.View
import com.teltador.app.R
import com.teltador.app.ui.components.Icon
import android.widget.LinearLayout

fun ComposeActivity.hideRecipientsIconShowCcBcc() {
    findViewById<Icon>(R.id.iAppendRecipients)?.visibility = View.GONE
    findViewById<LinearLayout>(R.id.llCcBcc)?.visibility = View.VISIBLE
}
