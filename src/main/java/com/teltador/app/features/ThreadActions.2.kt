package com.teltador.app.features

import androidx.fragment.app.FragmentManager
import com.teltador.app.R
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.thread.ThreadRepository
import java.util.Formatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ThreadActions {
	companion object {
		private const val TAG = "[ThreadActions]"

		/**
		 * Removes labelIds plus the inbox label from every thread, then offers an undo through the
		 * snackbar. Runs on Dispatchers.Default; only the snackbar is shown on Main.
		 */
		suspend fun archive(threads: List<Thread>, labelIds: List<String>, snackbarManager: SnackbarManager) = withContext(Dispatchers.Default) {
			// An empty list changes no labels and shows no snackbar.
			if (threads.isEmpty()) return@withContext

			// Archiving removes the given labels together with the inbox label
			ThreadRepository.instance.modifyLabelIds(threads, removeLabelIds = labelIds + listOf(Label.LabelSystem.INBOX.id))

			// One thread gets the plain message; otherwise the plural string is formatted with the
			// count, so 3 threads fills its argument with 3.
			val message = if (threads.size == 1)
				snackbarManager.context.getString(R.string.message_archive)
			else
				Formatter(StringBuilder(), Locale.getDefault()).format(
					snackbarManager.context.getString(R.string.message_archive_plural),
					threads.size
				).toString()

			// The snackbar is UI, so it must be shown on the main thread.
			withContext(Dispatchers.Main) {
				snackbarManager.show(message) {
					// The undo runs in GlobalScope so it is not cancelled with the caller's
					// coroutine, which may have finished by the time the action is tapped.
					GlobalScope.launch(Dispatchers.Default) {
						unarchive(threads, labelIds)
					}
				}
			}
		}

		/**
		 * Reached only from archive's undo, with the same threads and labelIds.
		 */
		private suspend fun unarchive(threads: List<Thread>, labelIds: List<String>) = withContext(Dispatchers.Default) {
			unarchiveBlock(threads, labelIds)
		}

		suspend fun share(threads: List<Thread>, fragmentManager: FragmentManager, snackbarManager: SnackbarManager, ended: (() -> Unit)? = null) = withContext(Dispatchers.Default) {
			shareBlock(threads, snackbarManager, ended, fragmentManager)
		}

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

		private suspend fun unreadAndArchive(threads: List<Thread>) = withContext(Dispatchers.Default) {
			unreadAndArchiveBlock(threads)
		}

		suspend fun snooze(threads: List<Thread>, fragmentManager: FragmentManager, snackbarManager: SnackbarManager, ended: (() -> Unit)? = null) = withContext(Dispatchers.Default) {
			snoozeBlock(threads, snackbarManager, ended, fragmentManager)
		}

		suspend fun delete(threads: List<Thread>, snackbarManager: SnackbarManager) = withContext(Dispatchers.Default) {
			deleteBlock(threads, snackbarManager)
		}

		private suspend fun undelete(threads: List<Thread>) = withContext(Dispatchers.Default) {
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

		suspend fun deletePermanently(threads: List<Thread>, fragmentManager: FragmentManager, snackbarManager: SnackbarManager, ended: (() -> Unit)? = null) = withContext(Dispatchers.Default) {
			deletePermanentlyBlock(threads, snackbarManager, ended, fragmentManager)
		}
	}
}
