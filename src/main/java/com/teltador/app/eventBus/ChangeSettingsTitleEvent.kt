package com.teltador.app.eventBus

/** Title shown in the settings toolbar for the settings screen now displayed */
class ChangeSettingsTitleEvent(val title: String)
