/*
 * Closes a shared thread's ticket in the background and shows a snackbar whose action reopens the
 * thread through ThreadActions.open.
 */
package com.teltador.app.features

import com.teltador.app.R
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.ThreadAssignmentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Close given thread
 *
 * @param thread - Thread to close
 * @param snackbarManager - Snackbar manager
 */
suspend fun ThreadActions.Companion.closeBlock(thread: Thread, snackbarManager: SnackbarManager) {
  // Unshared threads are left untouched and get no snackbar.
  if (!thread.isShared) return

  // The close runs in GlobalScope without being awaited, so the snackbar may appear before it
  // completes.
  GlobalScope.launch(Dispatchers.Default) {
    ThreadAssignmentRepository.getInstance().closeTicket(thread.id)
  }

  val message = snackbarManager.context.getString(R.string.conversation_closed)

  withContext(Dispatchers.Main) {
    // Snackbar action reopens the thread
    snackbarManager.show(message) {
      GlobalScope.launch(Dispatchers.Default) {
        ThreadActions.open(thread)
      }
    }
  }
}
