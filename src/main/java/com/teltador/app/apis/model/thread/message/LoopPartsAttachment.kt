/*
 * Walks a MIME part tree depth-first and builds Attachment records for leaf parts that have an
 * attachment id, a size and a Content-Type, tagging each record with the message id.
 */
package com.teltador.app.apis.model.thread.message

import com.teltador.app.helpers.Helper

/**
 * @return The attachments found in the parts.
 * @param parts The parts to extract the attachments from.
 * @param messageId The current message id to associate created attachments with it.
 * */
suspend fun Message.loopPartsAttachmentWork(
    parts: List<MessagePart>,
    messageId: String
): List<Attachment> {
    val attachments = mutableListOf<Attachment>()
    for (part in parts) {
        val tmpParts = part.parts
        if (tmpParts != null) {
            // A part with child parts is only recursed into and never becomes an attachment
            // itself.
            attachments += loopPartsAttachment(tmpParts, messageId)
            continue
        }

        // Text parts without a filename are body content and are skipped, but a named text file is
        // still kept.
        if (part.mimeType.contains("text") && part.filename.isEmpty()) continue
        val attachmentId = part.body?.attachmentId
        val size = part.body?.size
        // Keeps the media type before any parameters, so "image/png; name=a.png" gives
        // "image/png".
        val type = Helper.getHeaderByName(part.headers, "Content-Type")?.value?.split(";")?.firstOrNull()

        if (attachmentId != null && size != null && type != null) {
            val attachment = Attachment(
                name = part.filename,
                mimeType = type,
            ).also {
                it.messageId = messageId
                it.attachmentId = attachmentId
                it.size = size
                it.contentId = Helper.getHeaderByName(part.headers, "Content-Id")?.value
                it.isInlineAttachment = Helper.getHeaderByName(
                    part.headers,
                    "Content-Disposition"
                )?.value?.split(";")?.contains("inline") == true
            }
            attachments.add(attachment)
        }
    }
    return attachments.toList()
}
