/*
 * Applies a template to the compose draft. It finds the sender account's spinner position and adds
 * recipients and labels. It then sets the subject and sender on the main thread, sets tracking,
 * inserts the body and may drop the signature. After a one-second pause it marks the template
 * inserted and, when the template asks to send and checkTemplateVariables passes, sends the draft.
 */
package com.teltador.app.ui.activity.compose

import android.widget.EditText
import android.widget.Spinner
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.compose.Template
import com.teltador.app.ui.adapter.AccountAdapter
import com.teltador.app.ui.components.TeltadorSpeedDial
import com.teltador.app.ui.components.MessageWebView
import com.teltador.app.ui.components.RecipientsSelector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Insert a Template or a Sequence in the current draft
 */
internal suspend fun ComposeActivity.applyTemplateOrSequence(template: Template?) {
    // Null or already-inserted templates are ignored, so repeated calls don't add the content
    // twice.
    if (template?.isInserted == false) {
        // Falls back to the current user's email, then the Gapi user id; an empty result skips the
        // spinner lookup.
        val fromEmail = template.from.ifEmpty { mCurrentUser?.email ?: Gapi.currentUserId().orEmpty() }
        var positionFrom: Int? = null
        if (fromEmail.isNotEmpty()) {
            val accountAdapter = findViewById<Spinner>(R.id.spFrom)?.adapter as? AccountAdapter
            val list = accountAdapter?.allPersons
            if (accountAdapter != null && list != null) {
                // Stays null when no listed account has this email.
                positionFrom = list.indexOfFirst { person -> person.email == fromEmail }.takeIf { it >= 0 }
            }
        }

        // A false value here also triggers removeSignature after the body is inserted.
        templateAllowSignature = template.signature

        // Update recipients
        findViewById<RecipientsSelector>(R.id.rsTo)?.addRecipients(template.toRecipients)
        findViewById<RecipientsSelector>(R.id.rsCc)?.addRecipients(template.ccRecipients)
        findViewById<RecipientsSelector>(R.id.rsBcc)?.addRecipients(template.bccRecipients)

        // Update Label
        mLabelAs = mLabelAs.toMutableList().apply {
            // distinct() drops label ids already present, e.g. [A,B] plus [B,C] gives [A,B,C].
            addAll(template.labelIds)
        }.distinct()

        // Set from account ID (if already set no call performed)
        // Set subject
        val currentPositionFrom = positionFrom
        // The subject is replaced only when the template's is non-empty, and the spinner is
        // touched only when a position was found.
        withContext(Dispatchers.Main) {
            // Update subject
            if (template.subject.isNotEmpty()) {
                findViewById<EditText>(R.id.etSubject)?.setText(template.subject)
            }

            // Select from
            currentPositionFrom?.let { pos ->
                if (findViewById<Spinner>(R.id.spFrom)?.selectedItemPosition != pos) {
                    // The selection changes only when it differs, without animation.
                    findViewById<Spinner>(R.id.spFrom)?.setSelection(pos, false)
                }
            }
        }

        // Active tracking if needed
        template.isTracked?.let { isTracked ->
            findViewById<TeltadorSpeedDial>(R.id.gsdAction)?.setTrackingState(isTracked)
        }

        // Insert body
        findViewById<MessageWebView>(R.id.mwvBody)?.insertAtCursor(template.body)

        if (!template.signature) removeSignature()

        // Wait a second before going on
        delay(1000L)

        // Marked inserted only after the pause.
        template.isInserted = true

        // Auto send if needed
        if (checkTemplateVariables(template.send, true) && template.send) {
            // Sends the web view's current content when the body view exists, otherwise calls
            // sentDraft with no argument.
            findViewById<MessageWebView>(R.id.mwvBody)?.let { webView ->
                sentDraft(webView.getContentOfWebView())
            } ?: run {
                sentDraft()
            }
        }
    }
}
