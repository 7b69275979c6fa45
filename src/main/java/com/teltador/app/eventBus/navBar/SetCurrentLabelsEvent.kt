package com.teltador.app.eventBus.navBar

import com.teltador.app.apis.model.label.Label

/** The labels whose threads are shown changed. */
class SetCurrentLabelsEvent(
    val labels: List<Label>
)
