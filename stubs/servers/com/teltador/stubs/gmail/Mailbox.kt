// Part of the replacement for the Gmail REST API (see GmailServer.kt): one account's mailbox held
// in memory (messages with their labels, threads, labels, drafts, history ids) and the Gmail
// rules on it: label filters and search, label changes, trash, drafts and sending.
package com.teltador.stubs.gmail

import java.util.concurrent.atomic.AtomicLong

class StoredMessage(
    val id: String,
    var threadId: String,
    val raw: ByteArray,
    val labelIds: LinkedHashSet<String>,
    val internalDate: Long,
    var historyId: Long
) {
    val root: MimePart = Mime.parse(raw)
    val text: String by lazy { root.text() }
    val snippet: String get() = text.replace(Regex("\\s+"), " ").trim().take(200)

    /** Attachment id -> part, for every part that carries a file name. */
    val attachments: Map<String, MimePart> = LinkedHashMap<String, MimePart>().also { map ->
        fun walk(part: MimePart, partId: String) {
            if (!part.isMultipart && part.filename.isNotEmpty()) map[attachmentId(partId)] = part
            part.parts.forEachIndexed { i, child -> walk(child, if (partId.isEmpty()) "$i" else "$partId.$i") }
        }
        walk(root, "")
    }

    fun attachmentId(partId: String) = "ANGjd$id${partId.replace('.', '_')}"

    fun header(name: String) = root.header(name)
}

class Label(
    val id: String,
    var name: String,
    val type: String,
    var messageListVisibility: String? = null,
    var labelListVisibility: String? = null,
    var color: Map<String, String>? = null
)

class Draft(val id: String, var messageId: String)

class GmailException(val code: Int, message: String) : Exception(message)

class Mailbox(val email: String, private val ids: AtomicLong) {
    val messages = LinkedHashMap<String, StoredMessage>()
    val labels = LinkedHashMap<String, Label>()
    val drafts = LinkedHashMap<String, Draft>()
    var historyId = 1000L
        private set
    private var labelCounter = 0

    init {
        SYSTEM_LABELS.forEach { labels[it] = Label(it, it, "system") }
    }

    fun nextId(): String = java.lang.Long.toHexString(ids.incrementAndGet())
    fun touch(message: StoredMessage) { message.historyId = ++historyId }

    /* ---------- messages and threads ---------- */

    fun threadMessages(threadId: String) =
        messages.values.filter { it.threadId == threadId }.sortedBy { it.internalDate }

    fun message(id: String) = messages[id] ?: throw GmailException(404, "Requested entity was not found.")

    fun thread(id: String) = threadMessages(id).ifEmpty { throw GmailException(404, "Requested entity was not found.") }

    /**
     * Stores a message. Its thread is the one given, else the thread of a message it answers
     * (In-Reply-To / References), else a new one.
     */
    fun insert(raw: ByteArray, labelIds: Collection<String>, threadId: String? = null, internalDate: Long? = null): StoredMessage {
        val id = nextId()
        val probe = Mime.parse(raw)
        val answered = Regex("<[^>]+>").findAll((probe.header("In-Reply-To") ?: "") + " " + (probe.header("References") ?: ""))
            .map { it.value }.toSet()
        // Gmail puts a message into a given threadId only when its In-Reply-To or References
        // headers and its Subject also match. Here, a threadId already in use is enough by itself,
        // and without one the headers alone join a thread, with no Subject check.
        val thread = threadId?.takeIf { t -> messages.values.any { it.threadId == t } }
            ?: messages.values.firstOrNull { m -> m.header("Message-ID")?.trim() in answered }?.threadId
            ?: id
        val date = internalDate ?: Mime.parseDate(probe.header("Date")) ?: System.currentTimeMillis()
        labelIds.forEach { checkLabel(it) }
        val message = StoredMessage(id, thread, raw, LinkedHashSet(labelIds), date, 0)
        touch(message)
        messages[id] = message
        return message
    }

    fun delete(messageId: String) {
        message(messageId)
        messages.remove(messageId)
        drafts.values.removeIf { it.messageId == messageId }
        historyId++
    }

    fun modify(message: StoredMessage, add: Collection<String>, remove: Collection<String>) {
        (add + remove).forEach { checkLabel(it) }
        message.labelIds.removeAll(remove.toSet())
        message.labelIds.addAll(add)
        touch(message)
    }

    fun trash(message: StoredMessage) = modify(message, listOf("TRASH"), listOf("INBOX", "SPAM"))
    fun untrash(message: StoredMessage) = modify(message, emptyList(), listOf("TRASH"))

    /** Messages that carry every label of [labelIds] and match the search [q], newest first. */
    fun search(labelIds: List<String>, q: String?, includeSpamTrash: Boolean): List<StoredMessage> {
        val query = q?.takeIf { it.isNotBlank() }?.let { Query.parse(it, this) }
        val named = labelIds.toSet() + (query?.namedLabels ?: emptySet())
        val hideSpamTrash = !includeSpamTrash && "SPAM" !in named && "TRASH" !in named && query?.anywhere != true
        return messages.values.filter { m ->
            m.labelIds.containsAll(labelIds) &&
                !(hideSpamTrash && ("SPAM" in m.labelIds || "TRASH" in m.labelIds)) &&
                (query == null || query.matches(m))
        }.sortedByDescending { it.internalDate }
    }

    /** Thread ids of the matching messages, the thread with the newest message first. */
    fun searchThreads(labelIds: List<String>, q: String?, includeSpamTrash: Boolean): List<String> {
        val threadIds = search(labelIds, q, includeSpamTrash).map { it.threadId }.toSet()
        return threadIds.sortedByDescending { t -> threadMessages(t).maxOf { it.internalDate } }
    }

    /* ---------- labels ---------- */

    fun checkLabel(id: String) {
        if (id !in labels) throw GmailException(400, "Invalid label: $id")
    }

    fun labelByIdOrName(value: String) =
        labels[value] ?: labels.values.firstOrNull { it.name.equals(value, true) }
            ?: labels.values.firstOrNull { it.name.replace(Regex("[\\s/]"), "-").equals(value, true) }

    fun createLabel(name: String, messageListVisibility: String?, labelListVisibility: String?, color: Map<String, String>?): Label {
        if (name.isBlank()) throw GmailException(400, "Invalid label name")
        if (labels.values.any { it.name.equals(name, true) }) throw GmailException(409, "Label name exists or conflicts")
        val label = Label("Label_${++labelCounter}", name, "user", messageListVisibility, labelListVisibility, color)
        labels[label.id] = label
        historyId++
        return label
    }

    /* ---------- drafts ---------- */

    fun createDraft(raw: ByteArray, threadId: String?): Draft {
        val message = insert(raw, listOf("DRAFT"), threadId)
        val draft = Draft("r" + nextId(), message.id)
        drafts[draft.id] = draft
        return draft
    }

    /** A draft's update replaces its message with a new one in the same thread. */
    fun updateDraft(draftId: String, raw: ByteArray, threadId: String?): Draft {
        val draft = draft(draftId)
        val message = insert(raw, listOf("DRAFT"), threadId ?: messages[draft.messageId]?.threadId)
        messages.remove(draft.messageId)
        draft.messageId = message.id
        return draft
    }

    fun draft(id: String) = drafts[id] ?: throw GmailException(404, "Requested entity was not found.")

    fun deleteDraft(id: String) {
        val draft = draft(id)
        drafts.remove(id)
        messages.remove(draft.messageId)
        historyId++
    }

    companion object {
        val SYSTEM_LABELS = listOf(
            "INBOX", "SENT", "DRAFT", "TRASH", "SPAM", "UNREAD", "STARRED", "IMPORTANT", "CHAT",
            "CATEGORY_PERSONAL", "CATEGORY_SOCIAL", "CATEGORY_PROMOTIONS", "CATEGORY_UPDATES", "CATEGORY_FORUMS"
        )
    }
}

/**
 * Gmail search: words and "phrases" (all must match; -x negates), { a b } for any of them, and
 * the operators from:, to:, cc:, bcc:, subject:, label:, in:, is:, has:attachment, filename:,
 * rfc822msgid:, after:, before:, older_than:, newer_than:.
 */
class Query private constructor(private val terms: List<Term>, private val box: Mailbox) {
    private class Term(val negated: Boolean, val any: List<Pair<String?, String>>)

    val namedLabels: Set<String> = terms.filter { !it.negated }.flatMap { it.any }
        .filter { it.first == "in" || it.first == "label" }.mapNotNull { box.labelByIdOrName(it.second)?.id }.toSet()
    val anywhere = terms.any { t -> t.any.any { it.first == "in" && it.second == "anywhere" } }

    fun matches(m: StoredMessage) = terms.all { t -> t.any.any { matches(m, it.first, it.second) } != t.negated }

    private fun matches(m: StoredMessage, op: String?, value: String): Boolean {
        val v = value.lowercase()
        // Among is: values only read, unread, starred and important are known, and has: knows only
        // attachment. Other values Gmail accepts, such as is:snoozed or has:userlabels, match
        // nothing here.
        return when (op) {
            // A bare word matches as a substring of these headers, the text or a file name, so cat
            // matches category. Gmail search matches whole words instead.
            null -> listOf("Subject", "From", "To", "Cc").any { m.header(it)?.lowercase()?.contains(v) == true } ||
                m.text.lowercase().contains(v) || m.attachments.values.any { it.filename.lowercase().contains(v) }
            "from", "to", "cc", "bcc" -> m.header(op)?.lowercase()?.contains(v) == true
            "subject" -> m.header("Subject")?.lowercase()?.contains(v) == true
            "label", "in" -> v == "anywhere" || box.labelByIdOrName(value)?.id?.let { it in m.labelIds } == true
            "is" -> when (v) {
                "read" -> "UNREAD" !in m.labelIds
                "unread", "starred", "important" -> v.uppercase() in m.labelIds
                else -> false
            }
            "has" -> v == "attachment" && m.attachments.isNotEmpty()
            "filename" -> m.attachments.values.any { it.filename.lowercase().contains(v) }
            "rfc822msgid" -> m.header("Message-ID")?.trim()?.trim('<', '>')?.equals(value.trim('<', '>'), true) == true
            "after", "before", "newer_than", "older_than" -> {
                val limit = time(op, v) ?: return false
                if (op == "after" || op == "newer_than") m.internalDate >= limit else m.internalDate < limit
            }
            else -> false
        }
    }

    private fun time(op: String, v: String): Long? {
        if (op == "newer_than" || op == "older_than") {
            val n = v.dropLast(1).toLongOrNull() ?: return null
            val unit = mapOf('d' to 86_400_000L, 'm' to 2_592_000_000L, 'y' to 31_536_000_000L)[v.last()] ?: return null
            return System.currentTimeMillis() - n * unit
        }
        v.toLongOrNull()?.let { return it * 1000 }
        // A y/m/d date is read as midnight in the JVM's default time zone, while Gmail reads it as
        // midnight Pacific time. Epoch seconds are taken as they are in both.
        return runCatching { java.text.SimpleDateFormat("yyyy/M/d", java.util.Locale.US).parse(v)?.time }.getOrNull()
    }

    companion object {
        fun parse(q: String, box: Mailbox): Query {
            val tokens = Regex("\\{|\\}|-?(?:[a-zA-Z0-9_]+:)?\"[^\"]*\"|[^\\s{}]+").findAll(q).map { it.value }.toList()
            val terms = ArrayList<Term>()
            var group: ArrayList<Pair<String?, String>>? = null
            for (token in tokens) {
                // OR and AND are dropped, so a OR b needs both words here, while Gmail takes OR to
                // mean either one. Only { } gives any-of here.
                when (token) {
                    "{" -> group = ArrayList()
                    "}" -> { group?.takeIf { it.isNotEmpty() }?.let { terms.add(Term(false, it)) }; group = null }
                    "OR", "AND" -> {}
                    else -> {
                        val negated = token.startsWith("-") && token.length > 1
                        val body = if (negated) token.substring(1) else token
                        val op = Regex("^([a-zA-Z0-9_]+):(.+)$").find(body)
                        val term = if (op != null) op.groupValues[1].lowercase() to op.groupValues[2].trim('"')
                        else null to body.trim('"')
                        if (term.second.isEmpty()) continue
                        if (group != null) group.add(term) else terms.add(Term(negated, listOf(term)))
                    }
                }
            }
            return Query(terms, box)
        }
    }
}
