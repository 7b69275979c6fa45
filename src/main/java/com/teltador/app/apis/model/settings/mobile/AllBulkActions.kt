package com.teltador.app.apis.model.settings.mobile

/**
 * Bulk actions share their types with the swipe actions, except archiving the whole group.
 */
enum class AllBulkActions(val type: String) {
    ARCHIVE_ALL("archiveAll"),
    MARK_AS_READ(AllSwipeActions.MARK_AS_READ.type),
    MARK_AS_UNREAD(AllSwipeActions.MARK_AS_UNREAD.type),
    MOVE_TO(AllSwipeActions.MOVE_TO.type),
    READ_AND_ARCHIVE(AllSwipeActions.READ_AND_ARCHIVE.type),
    SNOOZE(AllSwipeActions.SNOOZE.type),
    TRASH(AllSwipeActions.TRASH.type)
}
