package com.teltador.app.features

import androidx.fragment.app.FragmentManager
import com.teltador.app.R
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.dialog.sharing.ShareDialog
import java.util.Formatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ThreadActions {
    companion object {
        suspend fun readAndArchive(
            threads: List<Thread>,
            snackbarManager: SnackbarManager
        ) {
            // An empty list changes no labels and shows no snackbar.
            if (threads.isEmpty()) return

            // Dropping UNREAD marks the threads read and dropping INBOX archives them. The undo
            // below adds back exactly these two labels.
            ThreadRepository.instance.modifyLabelIds(
                threads = threads,
                removeLabels = listOf(Label.LabelSystem.UNREAD.id, Label.LabelSystem.INBOX.id)
            )

            val message: String = if (threads.size == 1) {
                snackbarManager.context.getString(R.string.message_read_and_archive)
            } else {
                // The plural string takes the thread count as its only argument. For 3 threads it
                // is formatted with 3.
                Formatter(StringBuilder(), Locale.getDefault())
                    .format(
                        snackbarManager.context.getString(R.string.message_read_and_archive_plural),
                        threads.size
                    ).toString()
            }

            // The labels change on the caller's dispatcher. Only the snackbar is shown on the main
            // thread.
            withContext(Dispatchers.Main) {
                // Undo puts the threads back as unread in the inbox
                snackbarManager.show(message) {
                    ThreadRepository.instance.modifyLabelIds(
                        threads = threads,
                        addedLabels = listOf(Label.LabelSystem.UNREAD.id, Label.LabelSystem.INBOX.id)
                    )
                }
            }
        }

        suspend fun share(
            threads: List<Thread>,
            snackbarManager: SnackbarManager,
            ended: (() -> Unit)?,
            fragmentManager: FragmentManager
        ) {
            // An empty list opens no dialog.
            if (threads.isEmpty()) return

            val shareDialog = ShareDialog().apply {
                this.threads = threads
                // Runs once recipients are chosen. The text depends on whether there is one thread
                // and one recipient. `ended` fires before the snackbar appears.
                this.callback = { sharedWith ->
                    val message: String
                    val size = threads.size
                    val context = snackbarManager.context
                    val sharedSize = sharedWith.size

                    message = if (sharedSize == 1) {
                        if (size == 1) {
                            context.getString(R.string.message_thread_shared)
                        } else {
                            Formatter(StringBuilder(), Locale.getDefault())
                                .format(context.getString(R.string.message_plural_thread_shared), size)
                                .toString()
                        }
                    } else {
                        if (size == 1) {
                            Formatter(StringBuilder(), Locale.getDefault())
                                .format(context.getString(R.string.message_thread_shared_plural), sharedSize)
                                .toString()
                        } else {
                            // Argument order matters: the thread count comes first, then the
                            // recipient count. For example, 2 threads shared with 3 people gives
                            // (2, 3).
                            Formatter(StringBuilder(), Locale.getDefault())
                                .format(
                                    context.getString(R.string.message_plural_thread_shared_plural),
                                    size,
                                    sharedSize
                                ).toString()
                        }
                    }

                    ended?.invoke()
                    withContext(Dispatchers.Main) {
                        snackbarManager.show(message)
                    }
                }
            }

            withContext(Dispatchers.Main) {
                // Skips showing the dialog when the fragment manager is already destroyed.
                if (!fragmentManager.isDestroyed) {
                    shareDialog.show(fragmentManager.beginTransaction(), "share_dialog")
                }
            }
        }

        private suspend fun showSnoozeMessage(
            snackbarManager: SnackbarManager,
            message: String,
            threadIds: List<String>
        ) {
            snackbarManager.show(message) {
                // The undo runs in GlobalScope, so deleting the snooze is not cancelled along with
                // the caller's scope.
                GlobalScope.launch(Dispatchers.Default) {
                    ThreadRepository.instance.deleteSnooze(threadIds)
                }
            }
        }
    }
}
