package com.teltador.app.eventBus

/** If there is a network connection or not */
class OfflineEvent(val appIsOffline: Boolean)
