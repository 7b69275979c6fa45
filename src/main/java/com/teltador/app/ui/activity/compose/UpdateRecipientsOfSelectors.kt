/*
 * Removes duplicate recipients by email, sorts them, and gives the same list to the To, Cc and Bcc
 * selectors; a null list leaves them untouched.
 */
package com.teltador.app.ui.activity.compose

import com.teltador.app.R
import com.teltador.app.apis.model.compose.Recipient
import com.teltador.app.ui.components.RecipientsSelector
import java.util.Locale

fun ComposeActivity.applyRecipients(recipients: List<Recipient>?) {
    recipients?.let { r ->
        val mRecipients = r
                .distinctBy {
                    it.email.trim().lowercase(Locale.getDefault())
                }
                .sortedBy {
                    "${it.name}${it.email}"
                }
        findViewById<RecipientsSelector>(R.id.rsTo)?.updateRecipients(mRecipients)
        findViewById<RecipientsSelector>(R.id.rsCc)?.updateRecipients(mRecipients)
        findViewById<RecipientsSelector>(R.id.rsBcc)?.updateRecipients(mRecipients)
    }
}
