package com.teltador.app.eventBus.threadList

/**
 * Called when the initials avatars are loaded for the threads.
 */
class AvatarsLoadedForThreadsEvent
