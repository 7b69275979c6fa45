/*
 * Asks the adapter to redraw the single row at the given position.
 */
package com.teltador.app.ui.adapter

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.selectThreadsNotify(adapter: ThreadListAdapter, position: Int) {
    adapter.notifyItemChanged(position)
}
