package com.teltador.app.eventBus.threadList

/** EventBus event that can be send to the current fragment showing the thread list. */
class LoadMoreThreadsEvent
