/*
 * A function object holding a thread list: each call starts a background coroutine that calls
 * ThreadActions.markAsUnRead and returns without waiting for it.
 */
package com.teltador.app.features

import com.teltador.app.apis.model.thread.Thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class MarkAsReadLauncher(
    private val threads: List<Thread>,
) : () -> Unit {
    // Undo of mark-as-read: marks the threads unread again
    override fun invoke() {
        GlobalScope.launch(Dispatchers.Default) {
            ThreadActions.markAsUnRead(threads = threads)
        }
    }
}
