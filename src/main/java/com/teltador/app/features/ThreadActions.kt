/*
 * Helpers that apply bulk actions to threads and then report each result in a snackbar, many of
 * them by changing thread labels through ThreadRepository. Each public suspend entry point
 * switches to Dispatchers.Default and hands off to a private block, so repository writes run off
 * the main thread. Dialogs and snackbars are shown only after a switch to Dispatchers.Main. Snooze
 * and share only show a dialog, and the dialog's callback makes the change later, so those calls
 * return before the user has chosen anything. Undo handlers start in GlobalScope, so they still
 * run after the coroutine that showed the snackbar has finished.
 */
package com.teltador.app.features

import androidx.fragment.app.FragmentManager
import com.teltador.app.R
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.dialog.TeltadorTimePickerDialog
import com.teltador.app.ui.dialog.sharing.ShareDialog
import java.util.Formatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Has no instance state; every action is reached through the companion object.
 */
class ThreadActions {
    companion object {
        private const val TAG = "[ThreadActions]"

        /**
         * Removes the caller's labelIds together with INBOX, then shows a snackbar whose undo adds
         * the same list back. An empty list returns before the repository or the snackbar is
         * touched.
         */
        suspend fun archive(threads: List<Thread>, labelIds: List<String>, snackbarManager: SnackbarManager) = withContext(Dispatchers.Default) {
            if (threads.isEmpty()) return@withContext

            // Archiving removes the given labels together with the inbox label
            ThreadRepository.instance.modifyLabelIds(threads, removeLabelIds = labelIds + listOf(Label.LabelSystem.INBOX.id))

            // A single thread gets the fixed singular string; otherwise the plural string is
            // formatted with the count, so 3 threads format message_archive_plural with 3 in the
            // default locale.
            val message = if (threads.size == 1)
                snackbarManager.context.getString(R.string.message_archive)
            else
                Formatter(StringBuilder(), Locale.getDefault()).format(
                    snackbarManager.context.getString(R.string.message_archive_plural),
                    threads.size
                ).toString()

            // The undo lambda starts a new GlobalScope coroutine, so it does not depend on the
            // coroutine that called archive still being active.
            withContext(Dispatchers.Main) {
                snackbarManager.show(message) {
                    GlobalScope.launch(Dispatchers.Default) {
                        unarchive(threads, labelIds)
                    }
                }
            }
        }

        /**
         * Only undo paths reach this, through the archive snackbar.
         */
        private suspend fun unarchive(threads: List<Thread>, labelIds: List<String>) = withContext(Dispatchers.Default) {
            unarchiveBlock(threads, labelIds)
        }

        /**
         * Returns once the dialog has been shown; ended runs only later, from the dialog's
         * callback.
         */
        suspend fun share(threads: List<Thread>, fragmentManager: FragmentManager, snackbarManager: SnackbarManager, ended: (() -> Unit)? = null) = withContext(Dispatchers.Default) {
            shareBlock(threads, snackbarManager, ended, fragmentManager)
        }

        /**
         * A null snackbarManager changes labels but shows nothing; markAsUnReadBlock relies on
         * this for its undo.
         */
        suspend fun markAsRead(threads: List<Thread>, snackbarManager: SnackbarManager? = null) = withContext(Dispatchers.Default) {
            markAsReadBlock(threads, snackbarManager)
        }

        suspend fun markAsUnRead(threads: List<Thread>, snackbarManager: SnackbarManager? = null) = withContext(Dispatchers.Default) {
            markAsUnReadBlock(threads, snackbarManager)
        }

        suspend fun moveTo(threads: List<Thread>, fragmentManager: FragmentManager, snackbarManager: SnackbarManager, ended: (() -> Unit)? = null) = withContext(Dispatchers.Default) {
            moveToBlock(threads, snackbarManager, ended, fragmentManager)
        }

        suspend fun readAndArchive(threads: List<Thread>, snackbarManager: SnackbarManager) = withContext(Dispatchers.Default) {
            readAndArchiveBlock(threads, snackbarManager)
        }

        internal suspend fun unreadAndArchive(threads: List<Thread>) = withContext(Dispatchers.Default) {
            unreadAndArchiveBlock(threads)
        }

        suspend fun snooze(threads: List<Thread>, fragmentManager: FragmentManager, snackbarManager: SnackbarManager, ended: (() -> Unit)? = null) = withContext(Dispatchers.Default) {
            snoozeBlock(threads, snackbarManager, ended, fragmentManager)
        }

        /**
         * Runs DeleteThreadsAction.run on Dispatchers.Default.
         */
        suspend fun delete(threads: List<Thread>, snackbarManager: SnackbarManager) = withContext(Dispatchers.Default) {
            DeleteThreadsAction(threads, snackbarManager).run()
        }

        internal suspend fun undelete(threads: List<Thread>) = withContext(Dispatchers.Default) {
            undeleteBlock(threads)
        }

        suspend fun close(thread: Thread, snackbarManager: SnackbarManager) = withContext(Dispatchers.Default) {
            closeBlock(thread, snackbarManager)
        }

        suspend fun open(thread: Thread) = withContext(Dispatchers.Default) {
            openBlock(thread)
        }

        suspend fun assign(thread: Thread, fragmentManager: FragmentManager, snackbarManager: SnackbarManager, ended: (() -> Unit)? = null) = withContext(Dispatchers.Default) {
            assignBlock(thread, snackbarManager, ended, fragmentManager)
        }

        /**
         * The action is built and run on the main thread, because the outer Default context is
         * left again at once.
         */
        suspend fun deletePermanently(threads: List<Thread>, fragmentManager: FragmentManager, snackbarManager: SnackbarManager, ended: (() -> Unit)? = null) = withContext(Dispatchers.Default) {
            withContext(Dispatchers.Main) { DeletePermanentlyAction(threads, snackbarManager, ended, fragmentManager).run() }
        }

        /**
         * Has no empty-list guard, so an empty list still reaches modifyLabelIds.
         */
        private suspend fun unarchiveBlock(threads: List<Thread>, labelIds: List<String>) {
            // Adds back exactly what archive removed
            ThreadRepository.instance.modifyLabelIds(threads, addLabelIds = labelIds + listOf(Label.LabelSystem.INBOX.id))
        }

        /**
         * Reading a thread means removing UNREAD; an empty list does nothing.
         * MarkAsReadLauncher(threads) is passed as the snackbar's undo action.
         */
        private suspend fun markAsReadBlock(threads: List<Thread>, snackbarManager: SnackbarManager?) {
            if (threads.isEmpty()) return
            ThreadRepository.instance.modifyLabelIds(threads, removeLabelIds = listOf(Label.LabelSystem.UNREAD.id))
            // Without a snackbar manager, as from the conversation screen, nothing is shown.
            snackbarManager ?: return
            val message = if (threads.size == 1)
                snackbarManager.context.getString(R.string.message_read)
            else
                Formatter(StringBuilder(), Locale.getDefault()).format(
                    snackbarManager.context.getString(R.string.message_read_plural),
                    threads.size
                ).toString()
            withContext(Dispatchers.Main) {
                snackbarManager.show(message, MarkAsReadLauncher(threads))
            }
        }

        /**
         * Mirrors markAsReadBlock by adding UNREAD instead of removing it; an empty list changes
         * nothing.
         */
        private suspend fun markAsUnReadBlock(threads: List<Thread>, snackbarManager: SnackbarManager?) {
            if (threads.isEmpty()) return
            ThreadRepository.instance.modifyLabelIds(threads, addLabelIds = listOf(Label.LabelSystem.UNREAD.id))
            snackbarManager ?: return
            val message = if (threads.size == 1)
                snackbarManager.context.getString(R.string.message_unread)
            else
                Formatter(StringBuilder(), Locale.getDefault()).format(
                    snackbarManager.context.getString(R.string.message_unread_plural),
                    threads.size
                ).toString()
            withContext(Dispatchers.Main) {
                // Undo reads the threads again, without a snackbar of its own
                snackbarManager.show(message) {
                    GlobalScope.launch(Dispatchers.Default) { markAsRead(threads) }
                }
            }
        }

        /**
         * Shows a time picker, and the snooze is created only inside its listener, after a time
         * has been chosen.
         */
        private suspend fun snoozeBlock(
            threads: List<Thread>,
            snackbarManager: SnackbarManager,
            ended: (() -> Unit)?,
            fragmentManager: FragmentManager
        ) {
            if (threads.isEmpty()) return

            // Ids are taken now, so the listener, createSnooze and the undo all use the thread ids
            // as they were when the dialog opened.
            val threadIds = threads.map { it.id }
            val dialog = TeltadorTimePickerDialog().apply {
                title = R.string.snooze
                onTimeSelectedListener { time ->
                    // A timestamp of 0 means the dialog was closed without picking a time.
                    if (time.timestamp == 0L) return@onTimeSelectedListener
                    // ifnoreply is compared with true, so a null value is passed as false.
                    ThreadRepository.instance.createSnooze(threadIds, time.timestamp, time.ifnoreply == true)
                    val message = if (threads.size == 1)
                        snackbarManager.context.getString(R.string.message_snooze)
                    else
                        Formatter(StringBuilder(), Locale.getDefault()).format(
                            snackbarManager.context.getString(R.string.message_snooze_plural),
                            threads.size
                        ).toString()
                    // ended runs before the snackbar coroutine is launched, so callers are told
                    // the action is done without waiting for the message.
                    ended?.invoke()
                    // showSnoozeMessage is a suspend function, so it is started in a new coroutine
                    // on Main.
                    GlobalScope.launch(Dispatchers.Main) {
                        showSnoozeMessage(snackbarManager, message, threadIds)
                    }
                }
            }

            withContext(Dispatchers.Main) {
                // A destroyed FragmentManager would reject the transaction, so the dialog is
                // skipped instead; in that case no snooze is made and ended is never called.
                if (!fragmentManager.isDestroyed) {
                    dialog.show(fragmentManager.beginTransaction(), "snooze_dialog")
                }
            }
        }

        /**
         * Removes only TRASH.
         */
        private suspend fun undeleteBlock(threads: List<Thread>) {
            ThreadRepository.instance.modifyLabelIds(threads, removeLabelIds = listOf(Label.LabelSystem.TRASH.id))
        }

        /**
         * Removes UNREAD and INBOX in a single repository call, so both changes go through one
         * modifyLabelIds call.
         */
        private suspend fun readAndArchiveBlock(
            threads: List<Thread>,
            snackbarManager: SnackbarManager
        ) {
            if (threads.isEmpty()) return

            ThreadRepository.instance.modifyLabelIds(
                threads = threads,
                removeLabelIds = listOf(Label.LabelSystem.UNREAD.id, Label.LabelSystem.INBOX.id)
            )

            // Same singular/plural rule as archive: 5 threads format
            // message_read_and_archive_plural with 5.
            val message: String = if (threads.size == 1) {
                snackbarManager.context.getString(R.string.message_read_and_archive)
            } else {
                Formatter(StringBuilder(), Locale.getDefault())
                    .format(
                        snackbarManager.context.getString(R.string.message_read_and_archive_plural),
                        threads.size
                    ).toString()
            }

            withContext(Dispatchers.Main) {
                // Undo puts the threads back as unread in the inbox
                readAndArchiveFlow(snackbarManager, message, threads)
            }
        }

        /**
         * Adds back both labels that readAndArchiveBlock removes, in one call.
         */
        private suspend fun unreadAndArchiveBlock(threads: List<Thread>) {
            ThreadRepository.instance.modifyLabelIds(
                threads = threads,
                addLabelIds = listOf(Label.LabelSystem.UNREAD.id, Label.LabelSystem.INBOX.id)
            )
        }

        /**
         * Passes the threads to ShareDialog, and its callback builds the message once sharing
         * reports who the threads went to.
         */
        private suspend fun shareBlock(
            threads: List<Thread>,
            snackbarManager: SnackbarManager,
            ended: (() -> Unit)?,
            fragmentManager: FragmentManager
        ) {
            if (threads.isEmpty()) return

            val shareDialog = ShareDialog().apply {
                this.threads = threads
                // The string is chosen from two counts, threads and sharedWith entries. For
                // example, 3 threads with 2 entries format message_plural_thread_shared_plural
                // with 3, then 2. A single thread with 2 entries formats
                // message_thread_shared_plural with 2. An empty sharedWith has a count of 0, which
                // is not 1, so it takes the plural-recipient branch.
                this.callback = { sharedWith ->
                    val message: String
                    val size = threads.size
                    val context = snackbarManager.context
                    val sharedSize = sharedWith.size

                    message = if (sharedSize == 1) {
                        // Exactly one sharedWith entry: the singular string for one thread, or the
                        // plural string formatted with the thread count.
                        if (size == 1) {
                            context.getString(R.string.message_thread_shared)
                        } else {
                            Formatter(StringBuilder(), Locale.getDefault())
                                .format(context.getString(R.string.message_plural_thread_shared), size)
                                .toString()
                        }
                    } else {
                        // Any count other than one for sharedWith, including zero, uses the
                        // recipient-plural strings.
                        if (size == 1) {
                            Formatter(StringBuilder(), Locale.getDefault())
                                .format(context.getString(R.string.message_thread_shared_plural), sharedSize)
                                .toString()
                        } else {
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
                        // Shares have no undo, so the snackbar is shown without an action.
                        snackbarManager.show(message)
                    }
                }
            }

            // The same destroyed-manager guard as in snoozeBlock; if the dialog is skipped, the
            // callback and ended never run.
            withContext(Dispatchers.Main) {
                if (!fragmentManager.isDestroyed) {
                    shareDialog.show(fragmentManager.beginTransaction(), "share_dialog")
                }
            }
        }

        /**
         * Called on Main from the snooze listener. Its undo deletes the snooze for the same ids in
         * a GlobalScope coroutine on Dispatchers.Default.
         */
        private suspend fun showSnoozeMessage(
            snackbarManager: SnackbarManager,
            message: String,
            threadIds: List<String>
        ) {
            snackbarManager.show(message) {
                GlobalScope.launch(Dispatchers.Default) {
                    ThreadRepository.instance.deleteSnooze(threadIds)
                }
            }
        }
    }
}
