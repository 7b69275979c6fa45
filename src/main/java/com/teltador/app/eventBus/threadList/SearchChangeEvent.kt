package com.teltador.app.eventBus.threadList

/** Searching in the mailbox changed. */
class SearchChangeEvent(
    val search: String
)
