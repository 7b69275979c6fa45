/*
 * Swaps an attachment's cid: reference in the content for a base64 data URI, returning null when
 * content is null.
 */
package com.teltador.app.apis.model.thread.message

import com.teltador.app.helpers.extension.fastReplace

suspend fun insertImageWork(
    attachment: Attachment,
    contentId: String?,
    content: String?
): String? {
    return content?.fastReplace(
        "cid:$contentId",
        "data:${attachment.mimeType};base64,${attachment.data}"
    )
}
