/*
 * Maps an action type string to the icon, colour and display name shown for it. Each lookup
 * compares type with the type strings of the swipe, bulk and ticketing enums, so an Action gets
 * the same look whichever enum its type came from; labelId plays no part in any of them.
 */
package com.teltador.app.apis.model.settings.mobile

import android.content.Context
import com.teltador.app.R

/**
 * A swipe, bulk or ticketing action, known by its type; name, icon and colour follow the type.
 * labelId is the target label of a move, when one was picked.
 */
data class Action(var type: String, var labelId: String? = null) {

    /**
     * Returns 0 when no type matches, which is not a drawable id. ARCHIVE_ALL shares the archive
     * icon, and READ_AND_ARCHIVE shares the mark-as-read icon.
     */
    val mIcon: Int
        get() = when (type) {
            AllSwipeActions.ARCHIVE.type, AllBulkActions.ARCHIVE_ALL.type -> R.drawable.v2_ico_archive
            AllSwipeActions.SHARE.type -> R.drawable.ic_shared
            AllSwipeActions.MARK_AS_READ.type, AllSwipeActions.READ_AND_ARCHIVE.type -> R.drawable.v2_ico_read_email
            AllSwipeActions.MARK_AS_UNREAD.type -> R.drawable.v2_ico_unread_email
            AllSwipeActions.MOVE_TO.type -> R.drawable.v2_ico_moveto
            AllSwipeActions.SNOOZE.type -> R.drawable.ic_snooze
            AllSwipeActions.TRASH.type -> R.drawable.v2_ico_trash
            TicketingActions.ASSIGN.type -> R.drawable.ic_outline_assignment_ind
            TicketingActions.CLOSE.type -> R.drawable.ic_outline_assignment_turned_in
            else -> 0
        }

    /**
     * Types not listed here (markAsRead, markAsUnread, moveTo, snooze) fall back to onyx.
     */
    val mColor: Int
        get() = when (type) {
            AllSwipeActions.ARCHIVE.type, AllBulkActions.ARCHIVE_ALL.type -> R.color.dusk_blue
            AllSwipeActions.SHARE.type, AllSwipeActions.READ_AND_ARCHIVE.type, TicketingActions.ASSIGN.type -> R.color.blue_light
            AllSwipeActions.TRASH.type -> R.color.selective_yellow
            TicketingActions.CLOSE.type -> R.color.green_close
            else -> R.color.onyx
        }

    fun getDisplayName(context: Context) = getActionDisplayName(type, context)

    /**
     * The strings "assign" and "close" must differ from every swipe and bulk type. If two types
     * were equal, each when would take its earlier branch for both.
     */
    enum class TicketingActions(val type: String) {
        ASSIGN("assign"),
        CLOSE("close")
    }

    companion object {
        /**
         * An unknown type is shown as is.
         */
        fun getActionDisplayName(type: String, context: Context): String = when (type) {
            // The when picks a string resource id or null, and only a picked id is looked up
            // through context.
            AllSwipeActions.ARCHIVE.type, AllBulkActions.ARCHIVE_ALL.type -> R.string.archive
            AllSwipeActions.SHARE.type -> R.string.share
            AllSwipeActions.MARK_AS_READ.type -> R.string.markAsRead
            AllSwipeActions.MARK_AS_UNREAD.type -> R.string.markAsUnread
            AllSwipeActions.MOVE_TO.type -> R.string.move_to
            AllSwipeActions.READ_AND_ARCHIVE.type -> R.string.readAndArchive
            AllSwipeActions.SNOOZE.type -> R.string.snooze
            AllSwipeActions.TRASH.type -> R.string.trash
            TicketingActions.ASSIGN.type -> R.string.assign
            TicketingActions.CLOSE.type -> R.string.status_close_item
            else -> null
        }?.let { context.getString(it) } ?: type
    }
}
