package com.teltador.app.apis.model.thread.message

import com.teltador.app.helpers.Helper

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

suspend fun findSignatureInHtmlWork(html: String): String? {
    val document = Jsoup.parse(html)
    // Signatures inside the first blockquote belong to quoted replies and are excluded.
    val quotedTexts = document.selectFirst("blockquote")?.select(".gmail_signature")
    val signatures = document.select(".gmail_signature")
    // Takes the first signature outside that quote; with no blockquote, the first signature of
    // all.
    val signature = signatures.firstOrNull { quotedTexts.isNullOrEmpty() || !quotedTexts.contains(it) }
    val parent = signature?.parent()
    val result = when {
        signature == null || parent == null -> null
        // When the parent holds only the signature text, or starts with the "-- " separator (not a
        // forward's "---------- Forwarded message" line), the parent's whole HTML is returned.
        parent.text().trim() == signature.text() || parent.text().trim().startsWith("-- ") -> parent.html()
        else -> {
            val signatureIndex = signature.siblingIndex()
            var htmlContent = signature.outerHtml()
            var separatorFound = false
            // Walks back over the preceding siblings, keeping blank ones, until a "--" separator is met.
            for (sibling in signature.siblingNodes().reversed()) {
                // Only siblings before the signature are considered.
                if (sibling.siblingIndex() >= signatureIndex) continue
                val text = Message.getTextOfNode(sibling)
                if ((sibling is TextNode && sibling.text().trim().isEmpty())
                    || (sibling is Element && (!sibling.hasText() || sibling.text().trim().isEmpty()))
                    || sibling !is Element && sibling !is TextNode
                ) {
                    // Blank text, empty elements and other node kinds are prepended so the walk
                    // can pass over them.
                    htmlContent = text + htmlContent
                    continue
                }
                if (text.trim() == "--") {
                    htmlContent = text + htmlContent
                    separatorFound = true
                }
                // Any other non-blank node ends the walk.
                break
            }
            // Without a separator, only the signature itself is returned.
            if (separatorFound) htmlContent else signature.outerHtml()
        }
    }
    return result?.let { Helper.inlineText(it) }
}
