package com.teltador.app.ui.activity

/**
 * Tab callback used at creation; it redraws the tab layout.
 */
class ConversationActivityOnCreateTabsCallback(
    private val activity: ConversationActivity
) : () -> Unit {

    override fun invoke() {
        activity.updateTabsLayout()
    }
}
