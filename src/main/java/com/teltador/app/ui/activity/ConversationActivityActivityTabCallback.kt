package com.teltador.app.ui.activity

/**
 * Header-change listener for the activity stream tab; it redraws the tab strip.
 */
class ConversationActivityActivityTabCallback(
    private val activity: ConversationActivity
) : () -> Unit {

    override fun invoke() {
        activity.updateTabsLayout()
    }
}
