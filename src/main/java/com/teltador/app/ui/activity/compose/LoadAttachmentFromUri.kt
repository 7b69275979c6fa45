/*
 * Turns a content URI into an attachment and adds it to the compose attachment list when the
 * combined size stays below the draft limit; otherwise a toast says why it was not added.
 */
package com.teltador.app.ui.activity.compose

import android.net.Uri
import android.widget.Toast
import com.teltador.app.R
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.apis.model.thread.message.Attachment
import com.teltador.app.ui.components.AttachmentList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ComposeActivity.attachFromUri(uri: Uri) {
    val currentAttachment = Attachment.fromUri(uri, this)

    // All attachments together must stay below 25 MB, otherwise a message
    // is shown instead of adding the attachment.
    val attachmentsList = findViewById<AttachmentList>(R.id.alAttachments)
    // A missing list or a null attachment counts as 0 bytes; with 20 MB already attached, a 6 MB
    // file gives 26 MB, which fails the check.
    val attachmentsSize = (attachmentsList?.estimatedSizeOfAttachments() ?: 0) + (currentAttachment?.size ?: 0)
    if (currentAttachment != null && attachmentsSize < Draft.MAX_SIZE)
        findViewById<AttachmentList>(R.id.alAttachments).addAttachment(currentAttachment)
    else
        withContext(Dispatchers.Main) {
            val messageRes: Int =
                if (attachmentsSize < Draft.MAX_SIZE)
                    R.string.cant_attach_file
                else
                    R.string.files_exceed_size_limit

            Toast.makeText(this@attachFromUri, messageRes, Toast.LENGTH_LONG).show()
        }
}
