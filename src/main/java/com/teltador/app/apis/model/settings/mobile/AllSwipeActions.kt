/*
 * Swipe action types. AllBulkActions reuses these strings, and Action matches them to pick an
 * icon, colour and name.
 */
package com.teltador.app.apis.model.settings.mobile

enum class AllSwipeActions(val type: String) {
    ARCHIVE("archive"),
    SHARE("share"),
    MARK_AS_READ("markAsRead"),
    MARK_AS_UNREAD("markAsUnread"),
    MOVE_TO("moveTo"),
    READ_AND_ARCHIVE("readAndArchive"),
    SNOOZE("snooze"),
    TRASH("trash")
}
