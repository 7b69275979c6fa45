/*
 * Resolves the draft's template and sequence through the view model, waits one second, then hands
 * both to the speed dial.
 */
package com.teltador.app.ui.activity.compose

import com.teltador.app.apis.model.compose.Sequence
import com.teltador.app.apis.model.compose.Template
import com.teltador.app.ui.components.TeltadorSpeedDial
import kotlinx.coroutines.delay

suspend fun ComposeActivity.syncDialState(dial: TeltadorSpeedDial) {
    val template = mComposeViewModel.getTemplateById(mComposeViewModel.draft.templateId)
    // A sequence already held on the draft wins over a lookup by id.
    val sequence = mComposeViewModel.draft.sequence ?: mComposeViewModel.getSequenceById(mComposeViewModel.draft.sequenceId)
    sequence?.loadFullVariableIfNeeded()
    delay(1000)
    dial.setTemplate(template)
    dial.setSequence(sequence)
}
