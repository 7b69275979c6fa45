/*
 * Shows a snackbar whose action undoes an open by marking the opened threads unread and archiving
 * them.
 */
package com.teltador.app.features

import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.SnackbarManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

suspend fun readAndArchiveFlow(
    snackbarManager: SnackbarManager,
    openedInMessage: String,
    openedThreads: List<Thread>
) {
    snackbarManager.show(openedInMessage) {
        // The action starts a background coroutine, so the repository work stays off the caller's
        // thread.
        GlobalScope.launch(Dispatchers.Default) {
            ThreadActions.unreadAndArchive(openedThreads)
        }
    }
}
