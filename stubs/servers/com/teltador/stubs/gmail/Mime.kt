// Part of the replacement for the Gmail REST API (see GmailServer.kt): reads RFC 822 messages
// into the part tree Gmail serves as a message "payload", and writes RFC 822 messages from the
// structured form a seed may give.
package com.teltador.stubs.gmail

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID

class MimePart(
    val headers: List<Pair<String, String>>,
    val body: ByteArray,
    val parts: List<MimePart>
) {
    fun header(name: String): String? = headers.firstOrNull { it.first.equals(name, true) }?.second

    val mimeType: String
        get() = (header("Content-Type")?.substringBefore(';')?.trim()?.lowercase() ?: "text/plain")

    val filename: String
        get() = Mime.param(header("Content-Disposition"), "filename")
            ?: Mime.param(header("Content-Type"), "name") ?: ""

    val isMultipart: Boolean get() = mimeType.startsWith("multipart/")

    /** The text of the first text/plain part (or of text/html, tags removed), for snippets and search. */
    fun text(): String {
        val plain = find { it.mimeType == "text/plain" && it.filename.isEmpty() }
        if (plain != null) return String(plain.body, Mime.charset(plain))
        val html = find { it.mimeType == "text/html" && it.filename.isEmpty() } ?: return ""
        return String(html.body, Mime.charset(html)).replace(Regex("(?s)<(style|script)[^>]*>.*?</\\1>"), " ")
            .replace(Regex("<[^>]*>"), " ").replace("&nbsp;", " ").replace("&amp;", "&")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
    }

    fun find(test: (MimePart) -> Boolean): MimePart? {
        if (!isMultipart && test(this)) return this
        for (part in parts) part.find(test)?.let { return it }
        return null
    }
}

object Mime {
    private val latin1 = Charsets.ISO_8859_1

    fun parse(raw: ByteArray): MimePart {
        val text = String(raw, latin1)
        var split = text.indexOf("\r\n\r\n")
        var sepLength = 4
        val lfSplit = text.indexOf("\n\n")
        if (split < 0 || (lfSplit in 0 until split)) { split = lfSplit; sepLength = 2 }
        val headerText = if (split < 0) text else text.substring(0, split)
        val bodyText = if (split < 0) "" else text.substring(split + sepLength)
        val headers = parseHeaders(String(headerText.toByteArray(latin1), Charsets.UTF_8))
        val contentType = headers.firstOrNull { it.first.equals("Content-Type", true) }?.second
        if (contentType != null && contentType.trim().lowercase().startsWith("multipart/")) {
            val boundary = param(contentType, "boundary")
            if (boundary != null) {
                return MimePart(headers, ByteArray(0), splitParts(bodyText, boundary).map { parse(it.toByteArray(latin1)) })
            }
        }
        val encoding = headers.firstOrNull { it.first.equals("Content-Transfer-Encoding", true) }?.second?.trim()?.lowercase()
        val body = when (encoding) {
            "base64" -> Base64.getMimeDecoder().decode(bodyText.filterNot { it.isWhitespace() })
            "quoted-printable" -> decodeQuotedPrintable(bodyText)
            else -> bodyText.toByteArray(latin1)
        }
        return MimePart(headers, body, emptyList())
    }

    private fun parseHeaders(text: String): List<Pair<String, String>> {
        val headers = ArrayList<Pair<String, String>>()
        for (line in text.split(Regex("\r?\n"))) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && headers.isNotEmpty()) {
                val last = headers.removeAt(headers.size - 1)
                headers.add(last.first to last.second + " " + line.trim())
            } else if (line.contains(':')) {
                headers.add(line.substringBefore(':').trim() to line.substringAfter(':').trim())
            }
        }
        return headers.map { it.first to decodeWords(it.second) }
    }

    fun splitParts(body: String, boundary: String): List<String> {
        val delimiter = "--$boundary"
        val parts = ArrayList<String>()
        var start = -1
        var index = 0
        while (index < body.length) {
            val lineEnd = body.indexOf('\n', index).let { if (it < 0) body.length else it }
            val line = body.substring(index, lineEnd).trimEnd('\r')
            if (line == delimiter || line == "$delimiter--") {
                if (start >= 0) {
                    var end = index
                    if (end > start && body[end - 1] == '\n') end--
                    if (end > start && body[end - 1] == '\r') end--
                    parts.add(body.substring(start, maxOf(start, end)))
                }
                if (line.endsWith("--") && line != delimiter) break
                start = lineEnd + 1
            }
            index = lineEnd + 1
        }
        return parts
    }

    fun param(value: String?, name: String): String? {
        value ?: return null
        // A name*= value (RFC 2231) is returned as written, with its charset prefix and percent
        // escapes still in it. Split name*0= pieces are not found at all, whereas RFC 2231 decodes
        // those pieces and joins them.
        val match = Regex("(?i)(?:^|;)\\s*${Regex.escape(name)}\\*?\\s*=\\s*(\"([^\"]*)\"|[^;\\s]*)").find(value) ?: return null
        return decodeWords(match.groupValues[2].ifEmpty { match.groupValues[1].trim('"') })
    }

    fun charset(part: MimePart) = runCatching {
        charset(param(part.header("Content-Type"), "charset") ?: "utf-8")
    }.getOrDefault(Charsets.UTF_8)

    /** RFC 2047 encoded words (=?utf-8?B?...?= and =?utf-8?Q?...?=). */
    fun decodeWords(value: String): String =
        Regex("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=(\\s+(?==\\?))?").replace(value) { m ->
            val cs = runCatching { charset(m.groupValues[1]) }.getOrDefault(Charsets.UTF_8)
            val bytes = if (m.groupValues[2].equals("b", true)) Base64.getDecoder().decode(m.groupValues[3])
            else decodeQuotedPrintable(m.groupValues[3].replace('_', ' '))
            String(bytes, cs)
        }

    private fun decodeQuotedPrintable(text: String): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '=' && i + 1 < text.length && (text[i + 1] == '\r' || text[i + 1] == '\n')) {
                i += if (text[i + 1] == '\r' && i + 2 < text.length && text[i + 2] == '\n') 3 else 2
            } else if (c == '=' && i + 2 < text.length && text.substring(i + 1, i + 3).toIntOrNull(16) != null) {
                out.write(text.substring(i + 1, i + 3).toInt(16)); i += 3
            } else {
                out.write(c.code and 0xff); i++
            }
        }
        return out.toByteArray()
    }

    /** Addresses (lower case) found in an address header such as "Ann <ann@x.test>, bob@y.test". */
    fun addresses(value: String?): List<String> =
        Regex("[^\\s<>,;\"]+@[^\\s<>,;\"]+").findAll(value ?: "").map { it.value.lowercase() }.toList()

    fun rfcDate(millis: Long): String =
        SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(Date(millis))

    fun parseDate(value: String?): Long? = value?.let {
        runCatching { SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(it.trim())?.time }.getOrNull()
            ?: runCatching { SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US).parse(it.trim())?.time }.getOrNull()
    }

    fun newMessageId(domain: String) = "<${UUID.randomUUID()}@$domain>"

    private fun encodeWord(value: String) =
        if (value.all { it.code in 32..126 }) value
        else "=?UTF-8?B?" + Base64.getEncoder().encodeToString(value.toByteArray()) + "?="

    private fun base64Lines(bytes: ByteArray) = Base64.getMimeEncoder(76, "\r\n".toByteArray()).encodeToString(bytes)

    class Attachment(val filename: String, val mimeType: String, val data: ByteArray)

    /** Writes an RFC 822 message: text and/or html alternatives, then the attachments. */
    fun build(
        headers: List<Pair<String, String>>,
        text: String?,
        html: String?,
        attachments: List<Attachment>
    ): ByteArray {
        val sb = StringBuilder()
        headers.forEach { (name, value) -> sb.append(name).append(": ").append(encodeWord(value)).append("\r\n") }
        sb.append("MIME-Version: 1.0\r\n")
        val textPart = { type: String, content: String ->
            "Content-Type: $type; charset=\"UTF-8\"\r\nContent-Transfer-Encoding: base64\r\n\r\n" +
                base64Lines(content.toByteArray()) + "\r\n"
        }
        val bodies = listOfNotNull(text?.let { textPart("text/plain", it) }, html?.let { textPart("text/html", it) })
        val alternative = if (bodies.size > 1) {
            val b = "alt_" + UUID.randomUUID().toString().replace("-", "")
            "Content-Type: multipart/alternative; boundary=\"$b\"\r\n\r\n" +
                bodies.joinToString("") { "--$b\r\n$it" } + "--$b--\r\n"
        } else bodies.firstOrNull() ?: textPart("text/plain", "")
        if (attachments.isEmpty()) {
            sb.append(alternative)
        } else {
            val b = "mix_" + UUID.randomUUID().toString().replace("-", "")
            sb.append("Content-Type: multipart/mixed; boundary=\"$b\"\r\n\r\n")
            sb.append("--$b\r\n").append(alternative)
            attachments.forEach { a ->
                sb.append("--$b\r\nContent-Type: ${a.mimeType}; name=\"${a.filename}\"\r\n")
                    .append("Content-Disposition: attachment; filename=\"${a.filename}\"\r\n")
                    .append("Content-Transfer-Encoding: base64\r\n\r\n").append(base64Lines(a.data)).append("\r\n")
            }
            sb.append("--$b--\r\n")
        }
        return sb.toString().toByteArray(Charsets.UTF_8)
    }
}
