/*
 * Fills template variables into a message from the current compose form. The selected sender and
 * the first recipient of each of To, Cc and Bcc are handed to the template.
 */
package com.teltador.app.ui.activity.compose

import android.widget.Spinner
import com.teltador.app.R
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.compose.Template
import com.teltador.app.ui.components.RecipientsSelector

suspend fun ComposeActivity.fillTemplateVariables(
    template: Template,
    message: String,
    fillAllVariables: Boolean
): String {
    // A missing view, a sender selection that is not a Person, or an empty recipient list gives
    // null for that argument instead of throwing.
    return template.insertVariableIn(
        this,
        message,
        findViewById<Spinner>(R.id.spFrom)
            ?.selectedItem as? Person,
        findViewById<RecipientsSelector>(R.id.rsTo)
            ?.selectedRecipients
            ?.firstOrNull(),
        findViewById<RecipientsSelector>(R.id.rsCc)
            ?.selectedRecipients
            ?.firstOrNull(),
        findViewById<RecipientsSelector>(R.id.rsBcc)
            ?.selectedRecipients
            ?.firstOrNull(),
        fillAllVariables
    )
}
