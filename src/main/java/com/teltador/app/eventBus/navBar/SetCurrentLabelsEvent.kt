package com.teltador.app.eventBus.navBar

import com.teltador.app.apis.model.label.Label

/** The labels whose threads the home screen shows changed. */
class SetCurrentLabelsEvent(
    val labels: List<Label>
)
