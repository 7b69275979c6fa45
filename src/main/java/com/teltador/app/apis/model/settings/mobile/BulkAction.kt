package com.teltador.app.apis.model.settings.mobile

/**
 * The action button shown on each group of the thread list.
 */
data class BulkAction(var enabled: Boolean, var action: Action) {
    companion object {
        // A new instance each time, so editing a settings object never changes the default.
        val archiveAll get() = Action(AllBulkActions.ARCHIVE_ALL.type)

        fun getActionFromType(type: String) = Action(type)
    }
}
