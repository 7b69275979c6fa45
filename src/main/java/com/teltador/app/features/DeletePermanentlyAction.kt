/*
 * Asks the user to confirm in a validation dialog. On confirmation, a background coroutine removes
 * the TRASH system label from the given threads and runs the optional ended callback. It then
 * switches to the main thread to show a message worded for one or several threads.
 */
package com.teltador.app.features

import androidx.fragment.app.FragmentManager
import com.teltador.app.R
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.dialog.DeletePermanentlyValidationDialog
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeletePermanentlyAction(
    private val threads: List<Thread>,
    private val snackbarManager: SnackbarManager,
    private val ended: (() -> Unit)?,
    private val fragmentManager: FragmentManager,
) {

    fun run() {
        // An empty list returns at once, so no dialog is built or shown.
        if (threads.isEmpty()) return

        // Deletion only happens once the user confirms in the dialog
        val dialog = DeletePermanentlyValidationDialog(threads) {
            // The work outlives the caller because it runs in GlobalScope on the Default
            // dispatcher, after the dialog callback returns.
            GlobalScope.launch(Dispatchers.Default) {
                ThreadRepository.instance.modifyLabelIds(
                    threads = threads,
                    removeLabelIds = listOf(Label.LabelSystem.TRASH.id)
                )

                // One thread uses the singular string; otherwise the plural format string gets the
                // count, so three threads fill its placeholder with 3.
                val statusText = when {
                    threads.size == 1 -> snackbarManager.context.getString(R.string.message_deleted)
                    else -> String.format(
                        Locale.getDefault(),
                        snackbarManager.context.getString(R.string.message_deleted_plural),
                        threads.size
                    )
                }
                // This runs on the background dispatcher, before the snackbar is shown.
                ended?.invoke()
                withContext(Dispatchers.Main) {
                    snackbarManager.show(statusText)
                }
            }
        }
        // If the fragment manager is already destroyed, the dialog is not shown, so the confirmed
        // work is never triggered.
        if (!fragmentManager.isDestroyed) {
            dialog.show(fragmentManager, "delete_permanently_validation_dialog")
        }
    }
}
