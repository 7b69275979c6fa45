/*
 * Shows the bulk row's action icon, chosen from the block action type in the mobile settings, and
 * sends its taps to the adapter.
 */
package com.teltador.app.ui.adapter

import android.view.View
import com.teltador.app.R
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.settings.mobile.BulkAction
import com.teltador.app.apis.model.thread.BulkThread
import com.teltador.app.ui.components.Icon

internal class BulkActionIconBinding(
    private val settings: Settings,
    private val view: View,
    private val adapter: ThreadListAdapter,
    private val bulk: BulkThread
) : () -> Unit {

    override fun invoke() {
        val selectedAction = BulkAction.getActionFromType(settings.mobileSettings.blockAction.action.type)
        view.findViewById<Icon>(R.id.iBulkThreadAction)?.setIcon(selectedAction.mIcon)
        // The listener captures the action resolved in this invoke, so a later settings change
        // shows up only after invoke runs again.
        view.findViewById<Icon>(R.id.iBulkThreadAction)?.setOnClickListener {
            adapter.clickOnBulkAction(bulk, selectedAction)
        }
    }

}
