package com.teltador.app.eventBus.threadList

import com.teltador.app.apis.model.thread.Thread

/** The selection of threads changed. */
class SelectedThreadsChangeEvent(
    val threads: List<Thread>
)
