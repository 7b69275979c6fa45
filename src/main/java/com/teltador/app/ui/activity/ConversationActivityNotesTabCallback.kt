package com.teltador.app.ui.activity

/**
 * Header-change listener for the notes tab; it redraws the tab strip.
 */
class ConversationActivityNotesTabCallback(
    private val activity: ConversationActivity
) : () -> Unit {

    override fun invoke() {
        activity.updateTabsLayout()
    }
}
