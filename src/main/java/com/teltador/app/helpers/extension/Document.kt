/*
 * Strips scripts, inline event handlers and tiny or blacklisted embedded resources from parsed
 * HTML, and upgrades http links to https. Each function edits the document in place and returns
 * the same instance, so calls can be chained. The two removal functions log any error and still
 * return the document, possibly only partly cleaned.
 */
package com.teltador.app.helpers.extension

import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.repository.UserRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

fun getCommonDomEvents(): List<String> {
    return listOf(
        "onblur", "onchange", "onclick", "oncopy", "ondblclick", "ondrag", "ondragend",
        "ondragenter", "ondragleave", "ondragover", "ondragstart", "ondrop", "onfocus", "onfocusin",
        "onfocusout", "onkeydown", "onkeypress", "onkeyup", "onload", "onmousedown", "onmouseenter",
        "onmouseleave", "onmousemove", "onmouseover", "onmouseout", "onmouseup", "onscroll", "onsearch",
        "onselect", "onshow", "onsubmit", "ontouchcancel", "ontouchend", "ontouchmove",
        "ontouchmove", "ontouchstart", "onunload"
    )
}

fun Document.removeJavaScript(): Document {
    try {
        select("script").remove()

        val commonDomEvents = getCommonDomEvents()

        // The selector is built as "[onblur], [onchange], ..., [onunload]", matching any element
        // with at least one listed handler, and every listed attribute is then dropped from it.
        select(commonDomEvents.joinToString("], [", "[", "]")).forEach { element ->
            commonDomEvents.forEach { element.removeAttr(it) }
        }
    } catch (e: Throwable) {
        Logger.error("[Document]", "[:removeJavaScript] Exception: ${e.localizedMessage}", e)
    }
    return this
}

suspend fun Document.removeTrackers(checkBlackListToo: Boolean = true): Document =
    withContext(Dispatchers.Default) {
        try {
            val blackListTracker = if (checkBlackListToo)
                UserRepository
                    .instance
                    .getBlackListTracker()
            else null

            select("[src]").forEach { element ->
                val width = Helper.run { element.attr("width") ?: "" }.ifEmpty {
                    element.styleAttr("width")
                }
                val height = Helper.run { element.attr("height") ?: "" }.ifEmpty {
                    element.styleAttr("height")
                }
                // Each size comes from the attribute, or from the inline style when the attribute
                // is empty. The element is removed when both sizes are found and their
                // Helper.getIntFromSize values sum under 5; for example, 1 and 1 give 2.
                var isImage1PX = width != null && height != null &&
                    Helper.getIntFromSize(width) + Helper.getIntFromSize(height) < 5

                // Only elements not already judged tiny are checked against the blacklist by their
                // src.
                if (!isImage1PX && blackListTracker != null)
                    isImage1PX = blackListTracker.matchWithUrl(element.attr("src") ?: "")

                if (isImage1PX) {
                    element.remove()
                }
            }
        } catch (e: Throwable) {
            Logger.error("[Document]", "[:removeTrackers] Exception: ${e.localizedMessage}", e)
        }
        this@removeTrackers
    }

fun Document.removeCleartextTraffic(): Document {
    listOf("src", "href", "background").let { listElement ->
        select(listElement.joinToString("], [", "[", "]")).forEach { element ->
            listElement.forEach { attr ->
                val src = element.attr(attr) ?: ""
                if (src.startsWith("http://")) {
                    element.attr(attr, src.replaceFirst("http://", "https://"))
                }
            }
        }
    }
    return this
}
