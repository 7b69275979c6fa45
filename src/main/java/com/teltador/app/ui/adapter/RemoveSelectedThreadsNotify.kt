/*
 * Asks the adapter to redraw each listed position. An empty list redraws nothing.
 */
package com.teltador.app.ui.adapter

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.removeSelectedThreadsNotify(positionToUpdate: List<Int>, adapter: ThreadListAdapter) {
    positionToUpdate.forEach {
        adapter.notifyItemChanged(it)
    }
}
