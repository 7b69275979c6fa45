/*
 * Passes the result of the custom-variables dialog back to a suspended coroutine. When a list
 * arrives, the template's variables are replaced, the body and subject are checked again, and the
 * waiting continuation resumes with true. A null result resumes it with false and leaves the
 * template untouched.
 */
package com.teltador.app.ui.activity.compose

import androidx.lifecycle.viewModelScope
import com.teltador.app.apis.model.compose.Template
import com.teltador.app.ui.dialog.compose.SelectCustomVariablesDialog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume

/**
 * Implements a function type, so an instance can be invoked like a lambda that takes the selected
 * variables.
 */
class CheckTemplateVariablesCallback(
    private val activity: ComposeActivity,
    private val cont: CancellableContinuation<Boolean>,
    private val template: Template,
    private val fillAllVariables: Boolean
) : (List<SelectCustomVariablesDialog.Companion.TemplateCustomVariable>?) -> Unit {

    override fun invoke(variables: List<SelectCustomVariablesDialog.Companion.TemplateCustomVariable>?) {
        // Runs on the view model's scope with the Default dispatcher, so the work is cancelled
        // when that view model is cleared.
        activity.mComposeViewModel.viewModelScope.launch(Dispatchers.Default) {
            if (variables == null) {
                cont.resume(false)

                return@launch
            }

            // Stores a mutable copy, so later edits to the template do not change the list the
            // caller passed in.
            template.customVariables = variables.toMutableList()

            activity.checkTemplateVariablesInBody(template, fillAllVariables)
            activity.checkTemplateVariablesInSubject(template, fillAllVariables)

            // Each path resumes exactly once, and this one only after both checks finish.
            cont.resume(true)
        }
    }
}
