/*
 * Shows an assign dialog for a shared thread and, after the user picks team members, reports the
 * choice in a snackbar. The dialog's callback runs on the Default dispatcher: it builds a
 * localized message naming the first pick, invokes ended, then switches to Main to show the
 * snackbar. Only the dialog display itself waits in this suspend call; the callback runs later in
 * GlobalScope.
 */
package com.teltador.app.features

import androidx.fragment.app.FragmentManager
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.ui.dialog.sharing.AssignDialog
import java.util.Formatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Assign a thread
 *
 * @param thread - Thread to assign
 * @param snackbarManager - Snackbar manager
 * @param ended - Invoked once the thread has been assigned
 * @param fragmentManager - Fragment manager
 */
suspend fun ThreadActions.Companion.assignBlock(
  thread: Thread,
  snackbarManager : SnackbarManager,
  ended: (() -> Unit)?,
  fragmentManager : FragmentManager
) {
  // Unshared threads return before any dialog is built, so ended is never invoked for them.
  if (!thread.isShared) return

  val dialog = AssignDialog().apply {
    this.threads = listOf(thread)
    this.callback = { assignTo: List<TeamMember> ->
      GlobalScope.launch(Dispatchers.Default) {
        // Only the first selected member is named; an empty list falls through to the "anyone"
        // text.
        val assigned = assignTo.firstOrNull()
        val assignedTo = when {
          // A member whose email equals the current user id is shown as "yourself" instead of by
          // display name.
          assigned?.email == Gapi.currentUserId() -> snackbarManager.context.getString(R.string.yourself)
          assigned != null -> assigned.displayName
          else -> snackbarManager.context.getString(R.string.anyone)
        }
        val message = Formatter(StringBuilder(), Locale.getDefault()).format(
          snackbarManager.context.getString(R.string.message_conversation_assigned_to),
          assignedTo
        ).toString()

        // ended runs on the Default dispatcher, before the snackbar appears.
        ended?.invoke()

        withContext(Dispatchers.Main) {
          assignShowSnackbarBlock(snackbarManager, message)
        }
      }
    }
  }

  withContext(Dispatchers.Main) {
    // Skipping a destroyed manager avoids committing the dialog through one that has been torn
    // down.
    if (!fragmentManager.isDestroyed) {
      dialog.show(fragmentManager.beginTransaction(), "assign_dialog")
    }
  }
}
