package com.teltador.app.apis.model.thread.message

import com.teltador.app.helpers.Helper

/**
 * @return The data of the message body.
 * @param parts The main parts to data extract.
 * @param onlyTextPlain True to keep text/plain parts that are otherwise skipped
 * when other parts are present.
 * */
suspend fun Message.loopPartsDataWork(parts: List<MessagePart>, onlyTextPlain: Boolean): String {
    var data = ""
    for (part in parts) {
        val tmpParts = part.parts
        // An empty sub-part list is treated like a leaf part.
        if (tmpParts != null && tmpParts.isNotEmpty()) {
            data += loopPartsData(tmpParts, onlyTextPlain)
        } else {
            val mime = part.mimeType
            // Text parts without a filename, except AMP HTML.
            if (mime.indexOf("text") != -1 &&
                part.filename.isEmpty() &&
                mime != "text/x-amp-html"
            ) {
                val num = part.partId.substring(part.partId.length - 1)
                // In a multi-part list, text/plain is skipped unless onlyTextPlain is set.
                if (!onlyTextPlain && parts.size != 1 && num != "1" && mime == "text/plain") {
                    continue
                }

                // Parts without inline data add nothing.
                val encoded = part.body?.data ?: continue
                var text = Helper.decodeBase64urlToString(encoded)
                if (mime == "text/plain") {
                    // Runs over this part's data only, so "a\r\nb" becomes "a<br />b".
                    text = text.replace("(\\r\\n|\\n|\\r)".toRegex(), "<br />")
                }
                data += text
            }
        }
    }
    return data
}
