/*
 * Holds the notification settings, with one nullable child per notification kind plus an overall
 * enabled flag. fillDefaultIfNull first lets each existing child fill its own nulls, then replaces
 * any missing child with a default: enabled flags true, a read-emails status of 1, and empty label
 * lists. checkIfWasStringBoolean runs on the Default dispatcher and passes only the top-level flag
 * its dotted settings path. Equality and hashing are derived from all eight fields in declaration
 * order.
 */
package com.teltador.app.apis.model.settings.firebase.notifications

import android.content.Context
import com.teltador.app.R
import com.teltador.app.helpers.gson.FirebaseBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Notifications(
    var enabled: FirebaseBoolean?,
    var newAssigned: NewAssigned?,
    var newEmails: NewEmails?,
    var newNotes: NewNotes?,
    var newUnassigned: NewUnassigned?,
    var readEmails: ReadEmails?,
    var newMessages: SharedLabelIdsList?,
    var unassigned: SharedLabelIdsList?,
) {

    /**
     * Defaults built here are already complete, so they are not filled again. For example, a
     * readEmails with a null status has that status set to 1 by its own fill, and is not replaced.
     */
    fun fillDefaultIfNull() {
        if (enabled == null) enabled = FirebaseBoolean(true)
        newAssigned?.fillDefaultIfNull()
        if (newAssigned == null) newAssigned = NewAssigned(FirebaseBoolean(true))
        newEmails?.fillDefaultIfNull()
        if (newEmails == null) newEmails = NewEmails(FirebaseBoolean(true))
        newNotes?.fillDefaultIfNull()
        if (newNotes == null) newNotes = NewNotes(FirebaseBoolean(true))
        newUnassigned?.fillDefaultIfNull()
        if (newUnassigned == null) newUnassigned = NewUnassigned(FirebaseBoolean(true))
        readEmails?.fillDefaultIfNull()
        // Matches the defaults that ReadEmails.fillDefaultIfNull applies to its own fields.
        if (readEmails == null) readEmails = ReadEmails(FirebaseBoolean(true), ReadEmailsStatus(1))
        newMessages?.fillDefaultIfNull()
        // Label lists default to empty, not null, so callers can add or remove ids without a null
        // check on the child.
        if (newMessages == null) newMessages = SharedLabelIdsList(listOf())
        unassigned?.fillDefaultIfNull()
        if (unassigned == null) unassigned = SharedLabelIdsList(listOf())
    }

    /**
     * Nested children are not checked here, and ReadEmails.checkIfWasStringBoolean is not called
     * from this method.
     */
    suspend fun checkIfWasStringBoolean() = withContext(Dispatchers.Default) {
        enabled?.updateIfWasString("notifications.enabled")
    }

    /**
     * Notification frequency options for unassigned conversations
     */
    enum class WorkspaceUnassignedNotificationFrequency(val id: String) {
        NO_NOTIFICATIONS("NO_NOTIFICATIONS"),
        EACH_CONVERSATION("EACH_CONVERSATION"),
        EACH_MESSAGE("EACH_MESSAGE");

        /**
         * The when has no else branch, so adding a constant will not compile until it is given a
         * title string here.
         */
        fun getTitle(context: Context): String {
            return when (this) {
                NO_NOTIFICATIONS -> context.getString(R.string.new_unassigned_no_notifications)
                EACH_CONVERSATION -> context.getString(R.string.new_unassigned_each_conversation)
                EACH_MESSAGE -> context.getString(R.string.new_unassigned_each_message)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        // Two instances are equal when their combined field hashes match, so instances with the same
        // field values compare equal.
        return if (other is Notifications) other.hashCode() == hashCode() else false
    }

    override fun hashCode(): Int {
        // Child hashes are combined with a multiplier, with null counting as 0. The result depends
        // on field order, and Int arithmetic wraps on overflow.
        var result = enabled?.hashCode() ?: 0
        result = 31 * result + (newAssigned?.hashCode() ?: 0)
        result = 31 * result + (newEmails?.hashCode() ?: 0)
        result = 31 * result + (newNotes?.hashCode() ?: 0)
        result = 31 * result + (newUnassigned?.hashCode() ?: 0)
        result = 31 * result + (readEmails?.hashCode() ?: 0)
        result = 31 * result + (newMessages?.hashCode() ?: 0)
        result = 31 * result + (unassigned?.hashCode() ?: 0)
        return result
    }
}
