/*
 * Adds each given thread to the adapter's selection, or removes it by id if already selected. It
 * then posts a copy of the whole selection on the default EventBus; an empty list returns before
 * any event is posted.
 */
package com.teltador.app.ui.adapter

import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.eventBus.threadList.SelectedThreadsChangeEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Toggles the selection of multiple [Thread]s in the ThreadList.
 */
internal suspend fun ThreadListAdapter.selectThreads(threads: List<Thread>) {
  if (threads.isEmpty()) {
    return
  }

  threads.forEach { thread ->
    val previousSelectedThread = selectedThreads.find { it.id == thread.id }
    // Matching by id rather than equality lets a changed copy of a selected thread still deselect
    // it.
    previousSelectedThread?.let {
      selectedThreads.remove(it)
    } ?: selectedThreads.add(thread)
  }

  // Only the first thread's row is redrawn.
  val firstThreadSelected = threads.firstOrNull()
  firstThreadSelected?.let {
    it.id?.let { id ->
      getPositionOfThreadId(id)?.let { position ->
        scope.launch(Dispatchers.Main) { selectThreadsNotify(this@selectThreads, position) }
      }
    }
  }
  EventBus.getDefault().post(SelectedThreadsChangeEvent(selectedThreads.toList()))
}
