package com.teltador.app.eventBus

/** The settings screen shown changed, with the title it shows. */
class ChangeSettingsTitleEvent(val title: String)
