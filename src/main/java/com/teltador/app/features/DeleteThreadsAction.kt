/*
 * Moves threads to the trash by adding the TRASH system label through the repository. It then
 * shows a message on the main thread whose undo button calls ThreadActions.undelete for the same
 * threads. run suspends until the label change and the snackbar call are done.
 */
package com.teltador.app.features

import com.teltador.app.R
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.thread.ThreadRepository
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteThreadsAction(
    private val threads: List<Thread>,
    private val snackbarManager: SnackbarManager,
) {

    suspend fun run() {
        // An empty list returns before any repository call or message.
        if (threads.isEmpty()) return

        ThreadRepository.instance.modifyLabelIds(
            threads = threads,
            addLabelIds = listOf(Label.LabelSystem.TRASH.id)
        )

        // One thread gets the singular string; for four threads the plural format string receives
        // 4.
        val deletedText = when {
            threads.size == 1 -> snackbarManager.context.getString(R.string.message_trash)
            else -> String.format(
                Locale.getDefault(),
                snackbarManager.context.getString(R.string.message_trash_plural),
                threads.size
            )
        }
        // The snackbar is shown on the main dispatcher, whatever context run was called from.
        withContext(Dispatchers.Main) {
            // The snackbar button restores the trashed threads
            snackbarManager.show(
                text = deletedText,
                undo = {
                    GlobalScope.launch(Dispatchers.Default) {
                        ThreadActions.undelete(threads)
                    }
                }
            )
        }
    }
}
