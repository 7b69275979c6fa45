/*
 * Returns one property's trimmed value from an element's inline style, or null; a property matches
 * only when a semicolon follows it.
 */
package com.teltador.app.helpers.extension

import org.jsoup.nodes.Element

fun Element.styleAttr(attrName: String): String? {
    return if (this.hasAttr("style")) {
        val style = this.attr("style")

        val regex = Regex("(?:^|;)\\s*$attrName\\s*:\\s*([^;]*)\\s*;")
        regex.find(style)?.groupValues?.getOrNull(1)?.trim()
    } else
        null
}
