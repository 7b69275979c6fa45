/*
 * Formats draft headers as "Name: value" lines, leaving out the name when the type is null, and
 * joins a list of them with CRLF separators.
 */
package com.teltador.app.features.compose

import com.teltador.app.apis.model.thread.Header

class DraftHeader(
    val type: Header.Type?,
    val value: String
) {

    fun inline(): String = formattedName() + value

    private fun formattedName(): String = type?.let { "${it.ucName}: " } ?: ""

    companion object {
        fun arrayToString(headers: List<DraftHeader>): String =
            headers.joinToString("\r\n") { it.inline() }
    }
}
