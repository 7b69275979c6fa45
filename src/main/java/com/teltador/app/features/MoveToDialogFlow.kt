/*
 * Shows a move-to dialog for a list of threads and, once the dialog's callback reports which
 * labels were added and removed, builds a localized confirmation and shows it in a snackbar whose
 * undo reverses the label change. The callback runs in a background coroutine, looks up the label,
 * calls ended, then switches to the main thread for the snackbar.
 */
package com.teltador.app.features

import androidx.fragment.app.FragmentManager
import com.teltador.app.R
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.labels.LabelRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.dialog.labels.MoveToDialog
import java.util.Formatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun moveToBlock(
    threads: List<Thread>,
    snackbarManager: SnackbarManager,
    ended: (() -> Unit)?,
    fragmentManager: FragmentManager
) {
    // No threads means no dialog, so the callback and ended never run.
    if (threads.isEmpty()) return

    val dialog = MoveToDialog()
    dialog.threads = threads
    dialog.callback = { addedLabels, removedLabels ->
        GlobalScope.launch(Dispatchers.Default) {
            // Only the first added label is named in the message; if its id is not found, no
            // message, ended call or snackbar follows.
            val label = LabelRepository.instance.getByLabelId(addedLabels.first()) ?: return@launch
            val labelName = label.getDisplayName(snackbarManager.context)
            val message: String

            // One thread takes the singular string with just the name, while more take the plural
            // string with count then name, so three threads moved to Work pass 3 and Work.
            if (threads.size == 1) {
                message = Formatter(StringBuilder(), Locale.getDefault()).format(
                    snackbarManager.context.getString(R.string.message_moved_to_label),
                    labelName
                ).toString()
            } else {
                message = Formatter(StringBuilder(), Locale.getDefault()).format(
                    snackbarManager.context.getString(R.string.message_moved_to_label_plural),
                    threads.size,
                    labelName
                ).toString()
            }

            // ended runs on the background dispatcher, before the snackbar appears.
            ended?.invoke()
            withContext(Dispatchers.Main) {
                showMoveSnackbar(snackbarManager, message, threads, removedLabels, addedLabels)
            }
        }
    }

    withContext(Dispatchers.Main) {
        // A destroyed fragment manager skips the dialog, so its callback never fires.
        if (!fragmentManager.isDestroyed) dialog.show(fragmentManager.beginTransaction(), "move_to_dialog")
    }
}

/**
 * Undo puts back the labels the move removed and takes off the ones it added.
 */
private fun showMoveSnackbar(
    snackbarManager: SnackbarManager,
    message: String,
    threads: List<Thread>,
    removedLabels: List<String>,
    addedLabels: List<String>
) {
    snackbarManager.show(message) {
        ThreadRepository.instance.modifyLabelIds(threads, addLabelIds = removedLabels, removeLabelIds = addedLabels)
    }
}
