package com.teltador.app.apis.model.settings.mobile

/**
 * The actions run by swiping a thread to the right and to the left.
 */
data class SwipeActions(var right: Action, var left: Action) {
    companion object {
        // New instances each time, so editing a settings object never changes the defaults.
        val archive get() = Action(AllSwipeActions.ARCHIVE.type)
        val snooze get() = Action(AllSwipeActions.SNOOZE.type)
        val assignTicket get() = Action(Action.TicketingActions.ASSIGN.type)
        val closeTicket get() = Action(Action.TicketingActions.CLOSE.type)

        fun getActionFromType(type: String) = Action(type)
    }
}
