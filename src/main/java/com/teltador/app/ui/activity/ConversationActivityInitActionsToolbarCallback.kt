package com.teltador.app.ui.activity

/**
 * Toolbar action callback; calling it closes the conversation screen.
 */
class ConversationActivityInitActionsToolbarCallback(
    private val activity: ConversationActivity
) : () -> Unit {

    override fun invoke() {
        activity.closeConversation()
    }
}
