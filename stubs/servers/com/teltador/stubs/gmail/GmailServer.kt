// Stands in for the Gmail REST API (gmail/v1 on content.googleapis.com), which can't be had here.
// A small working server over HTTP on 127.0.0.1 with real in-memory mailboxes per account:
// threads list/get/modify/trash/delete, messages list/get/modify/trash/delete/send and their
// attachments, labels list/get (with counts)/create, drafts create/update/list/get/delete/send
// (plain JSON, multipart and resumable uploads, 308 between chunks), history ids, the profile,
// partial responses (`fields`), `prettyPrint` and the batch endpoint (multipart/mixed in and out).
// Auth: `Authorization: Bearer token:<email>` serves <email>'s mailbox (userId "me" or <email>);
// an account without a mailbox gets an empty one. Sending puts the message in SENT and, for each
// recipient whose mailbox is held here, a copy in that INBOX.
// Mailboxes are seeded only by the run: seed(json) / seed(File), insert(...), or POST /_seed.
// Seed JSON: {"accounts":[{"email":"a@x.test","labels":[{"name":"Work"}],"messages":[
//   {"raw":"<RFC 822 text>", "labelIds":["INBOX","UNREAD","Work"], "thread":"t1"},
//   {"from":"b@y.test","to":"a@x.test","cc":"","subject":"Hi","text":"...","html":"...",
//    "date":1700000000000,"inReplyTo":"<id@y.test>","labelIds":["INBOX"],"thread":"t1",
//    "attachments":[{"filename":"a.pdf","mimeType":"application/pdf","base64":"..."|"text":"..."}]}]}]}
// ("thread" groups the messages of one seed into one thread; label names or ids are accepted.)
// On its own: GmailServerKt main [--port 8091] [--seed file.json] (see the README).
package com.teltador.stubs.gmail

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream

class GmailServer(port: Int = 0) {
    class Reply(val status: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap())

    private class Upload(val email: String, val target: List<String>, val metadata: JsonObject) {
        val data = ByteArrayOutputStream()
    }

    private val ids = AtomicLong(0x18c2a00000000000L)
    private val mailboxes = LinkedHashMap<String, Mailbox>()
    private val uploads = HashMap<String, Upload>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "gmail-stub").apply { isDaemon = true } }
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val prettyGson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port/"

    init {
        server.executor = executor
        server.createContext("/") { exchange -> serve(exchange) }
    }

    fun start(): GmailServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    @Synchronized
    fun mailbox(email: String): Mailbox = mailboxes.getOrPut(email.lowercase()) { Mailbox(email.lowercase(), ids) }

    @Synchronized
    fun hasMailbox(email: String) = email.lowercase() in mailboxes

    /** Stores an RFC 822 message in [email]'s mailbox and returns its id. */
    @Synchronized
    fun insert(email: String, raw: ByteArray, labelIds: List<String>, threadId: String? = null, internalDate: Long? = null): String {
        val box = mailbox(email)
        return box.insert(raw, labelIds.map { box.labelByIdOrName(it)?.id ?: it }, threadId, internalDate).id
    }

    fun seed(file: File) = seed(file.readText())

    @Synchronized
    fun seed(json: String) {
        val root = JsonParser.parseString(json).asJsonObject
        root.getAsJsonArray("accounts")?.forEach { accountElement ->
            val account = accountElement.asJsonObject
            val box = mailbox(account.get("email").asString)
            account.getAsJsonArray("labels")?.forEach { l ->
                val label = l.asJsonObject
                val name = label.get("name").asString
                if (box.labelByIdOrName(name) == null) {
                    box.createLabel(name, label.str("messageListVisibility"), label.str("labelListVisibility"),
                        label.getAsJsonObject("color")?.entrySet()?.associate { it.key to it.value.asString })
                }
            }
            val threads = HashMap<String, String>()
            account.getAsJsonArray("messages")?.forEach { m ->
                val message = m.asJsonObject
                val raw = message.str("raw")?.toByteArray(Charsets.UTF_8) ?: buildRaw(message, box.email)
                val labelIds = message.getAsJsonArray("labelIds")?.map { it.asString } ?: listOf("INBOX")
                val threadKey = message.str("thread")
                val threadId = message.str("threadId") ?: threadKey?.let { threads[it] }
                val id = insert(box.email, raw, labelIds, threadId, message.get("date")?.asLong)
                if (threadKey != null && threadKey !in threads) threads[threadKey] = box.messages.getValue(id).threadId
            }
        }
    }

    private fun buildRaw(message: JsonObject, email: String): ByteArray {
        val date = message.get("date")?.asLong ?: System.currentTimeMillis()
        val headers = ArrayList<Pair<String, String>>()
        headers.add("From" to (message.str("from") ?: email))
        listOf("to" to "To", "cc" to "Cc", "bcc" to "Bcc").forEach { (key, name) ->
            message.str(key)?.takeIf { it.isNotEmpty() }?.let { headers.add(name to it) }
        }
        headers.add("Subject" to (message.str("subject") ?: ""))
        headers.add("Date" to Mime.rfcDate(date))
        headers.add("Message-ID" to (message.str("messageId") ?: Mime.newMessageId(email.substringAfter('@'))))
        message.str("inReplyTo")?.let { headers.add("In-Reply-To" to it); headers.add("References" to it) }
        val attachments = message.getAsJsonArray("attachments")?.map { a ->
            val o = a.asJsonObject
            Mime.Attachment(o.get("filename").asString, o.str("mimeType") ?: "application/octet-stream",
                o.str("base64")?.let { Base64.getMimeDecoder().decode(it) } ?: (o.str("text") ?: "").toByteArray())
        } ?: emptyList()
        return Mime.build(headers, message.str("text"), message.str("html"), attachments)
    }

    /* ---------------- HTTP ---------------- */

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val body = readBody(exchange.requestBody.readBytes(), exchange.requestHeaders.getFirst("Content-Encoding"))
            val uri = exchange.requestURI
            dispatch(exchange.requestMethod, uri.rawPath, parseQuery(uri.rawQuery), { exchange.requestHeaders.getFirst(it) }, body)
        } catch (t: Throwable) {
            error(500, t.toString())
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        if (reply.body.isNotEmpty() && !reply.headers.containsKey("Content-Type")) {
            exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        exchange.close()
    }

    private fun readBody(bytes: ByteArray, encoding: String?) =
        if (encoding.equals("gzip", true) && bytes.isNotEmpty()) GZIPInputStream(bytes.inputStream()).readBytes() else bytes

    private fun parseQuery(raw: String?): Map<String, List<String>> {
        val result = LinkedHashMap<String, MutableList<String>>()
        raw?.split('&')?.filter { it.isNotEmpty() }?.forEach { pair ->
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            result.getOrPut(key) { ArrayList() }.add(value)
        }
        return result
    }

    private fun error(code: Int, message: String): Reply {
        val status = mapOf(400 to "INVALID_ARGUMENT", 401 to "UNAUTHENTICATED", 403 to "PERMISSION_DENIED",
            404 to "NOT_FOUND", 409 to "ALREADY_EXISTS")[code] ?: "INTERNAL"
        val reason = mapOf(400 to "invalidArgument", 401 to "authError", 403 to "forbidden", 404 to "notFound",
            409 to "duplicate")[code] ?: "backendError"
        val json = """{"error":{"code":$code,"message":${gson.toJson(message)},"errors":[{"message":${gson.toJson(message)},"domain":"global","reason":"$reason"}],"status":"$status"}}"""
        return Reply(code, json.toByteArray())
    }

    /** Answers one request; also used for each part of a batch. */
    @Synchronized
    fun dispatch(method: String, rawPath: String, query: Map<String, List<String>>, header: (String) -> String?, body: ByteArray): Reply {
        try {
            // POST /_seed is not part of the Gmail API: it loads seed JSON into the mailboxes,
            // needs no Authorization header and answers 204.
            if (rawPath == "/_seed" && method == "POST") { seed(String(body, Charsets.UTF_8)); return Reply(204) }
            // Any path that starts with /batch is taken as the batch endpoint, where Gmail serves
            // batches only at /batch/gmail/v1.
            if (rawPath.startsWith("/batch") && method == "POST") return batch(header("Content-Type"), header, body)
            val upload = rawPath.startsWith("/upload/")
            val path = if (upload) rawPath.removePrefix("/upload") else rawPath
            if (!path.startsWith("/gmail/v1/users/")) return error(404, "Not Found")
            val segments = path.removePrefix("/gmail/v1/users/").split('/').map { URLDecoder.decode(it, "UTF-8") }
            val token = header("Authorization")?.removePrefix("Bearer ")?.trim()
            // Unlike Gmail, which checks an OAuth access token, this stub accepts any bearer value
            // of the form token:<address> without checking it, and that address picks the mailbox.
            if (token == null || !token.startsWith("token:") || !token.contains('@')) {
                return error(401, "Request had invalid authentication credentials.")
            }
            val email = token.removePrefix("token:").lowercase()
            if (segments[0] != "me" && !segments[0].equals(email, true)) return error(403, "Delegation denied for $email")
            val box = mailbox(email)
            val result = route(box, method, segments.drop(1), query, header, body, upload)
            return if (result is Reply) result else if (result == null) Reply(204) else json(result as JsonElement, query)
        } catch (e: GmailException) {
            return error(e.code, e.message ?: "")
        } catch (e: IllegalStateException) {
            return error(400, e.message ?: "Invalid request")
        } catch (e: com.google.gson.JsonParseException) {
            return error(400, "Invalid JSON payload received.")
        }
    }

    private fun json(element: JsonElement, query: Map<String, List<String>>): Reply {
        val filtered = query["fields"]?.firstOrNull()?.let { Fields.apply(element, Fields.parse(it)) } ?: element
        val pretty = query["prettyPrint"]?.firstOrNull() != "false"
        return Reply(200, (if (pretty) prettyGson else gson).toJson(filtered).toByteArray(Charsets.UTF_8))
    }

    private fun route(
        box: Mailbox, method: String, s: List<String>, q: Map<String, List<String>>,
        header: (String) -> String?, body: ByteArray, upload: Boolean
    ): Any? {
        val p = { name: String -> q[name]?.firstOrNull() }
        val format = p("format")?.lowercase() ?: "full"
        val metadataHeaders = q["metadataHeaders"] ?: emptyList()
        val request = { if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }
        val resource = s.getOrNull(0)
        val id = s.getOrNull(1)
        // Gmail serves requests that match no branch here, such as users.history.list,
        // users.watch, settings, messages.insert, import, batchModify and batchDelete, and label
        // update, patch and delete; this stub answers them all with 404.
        return when {
            resource == "profile" && method == "GET" -> JsonObject().apply {
                addProperty("emailAddress", box.email)
                addProperty("messagesTotal", box.messages.size)
                addProperty("threadsTotal", box.messages.values.map { it.threadId }.toSet().size)
                addProperty("historyId", box.historyId.toString())
            }
            upload && q["upload_id"] != null -> resumeUpload(box, q["upload_id"]!!.first(), header, body, q)
            upload -> startUpload(box, s, p("uploadType"), header, body)

            resource == "threads" && id == null && method == "GET" -> {
                val threadIds = box.searchThreads(q["labelIds"] ?: emptyList(), p("q"), p("includeSpamTrash") == "true")
                page(threadIds, p("pageToken"), p("maxResults"), "threads") { t ->
                    val messages = box.threadMessages(t)
                    JsonObject().apply {
                        addProperty("id", t)
                        addProperty("snippet", messages.last().snippet)
                        addProperty("historyId", messages.maxOf { it.historyId }.toString())
                    }
                }
            }
            resource == "threads" && id != null && s.size == 2 && method == "GET" -> threadJson(box, box.thread(id), format, metadataHeaders)
            resource == "threads" && id != null && s.size == 2 && method == "DELETE" -> { box.thread(id).forEach { box.delete(it.id) }; null }
            resource == "threads" && id != null && s.getOrNull(2) in listOf("modify", "trash", "untrash") && method == "POST" -> {
                val messages = box.thread(id)
                val json = request()
                messages.forEach { m ->
                    when (s[2]) {
                        "trash" -> box.trash(m)
                        "untrash" -> box.untrash(m)
                        else -> box.modify(m, json.list("addLabelIds"), json.list("removeLabelIds"))
                    }
                }
                threadJson(box, messages, "minimal", emptyList())
            }

            resource == "messages" && id == null && method == "GET" -> {
                val messages = box.search(q["labelIds"] ?: emptyList(), p("q"), p("includeSpamTrash") == "true")
                page(messages, p("pageToken"), p("maxResults"), "messages") { m ->
                    JsonObject().apply { addProperty("id", m.id); addProperty("threadId", m.threadId) }
                }
            }
            resource == "messages" && id == "send" && method == "POST" -> {
                val json = request()
                messageJson(box, send(box, box.insert(decodeRaw(json.str("raw")), emptyList(), json.str("threadId"))), "minimal", emptyList())
            }
            resource == "messages" && id != null && s.size == 2 && method == "GET" -> messageJson(box, box.message(id), format, metadataHeaders)
            resource == "messages" && id != null && s.size == 2 && method == "DELETE" -> { box.delete(id); null }
            resource == "messages" && id != null && s.getOrNull(2) in listOf("modify", "trash", "untrash") && method == "POST" -> {
                val m = box.message(id)
                when (s[2]) {
                    "trash" -> box.trash(m)
                    "untrash" -> box.untrash(m)
                    else -> request().let { box.modify(m, it.list("addLabelIds"), it.list("removeLabelIds")) }
                }
                messageJson(box, m, "minimal", emptyList())
            }
            resource == "messages" && id != null && s.getOrNull(2) == "attachments" && s.size == 4 && method == "GET" -> {
                val part = box.message(id).attachments[s[3]] ?: throw GmailException(404, "Requested entity was not found.")
                JsonObject().apply {
                    addProperty("size", part.body.size)
                    addProperty("data", Base64.getUrlEncoder().encodeToString(part.body))
                }
            }

            resource == "labels" && id == null && method == "GET" ->
                JsonObject().apply { add("labels", JsonArray().apply { box.labels.values.forEach { add(labelJson(box, it, false)) } }) }
            resource == "labels" && id == null && method == "POST" -> {
                val json = request()
                labelJson(box, box.createLabel(json.str("name") ?: "", json.str("messageListVisibility"), json.str("labelListVisibility"),
                    json.getAsJsonObject("color")?.entrySet()?.associate { it.key to it.value.asString }), false)
            }
            resource == "labels" && id != null && method == "GET" ->
                labelJson(box, box.labels[id] ?: throw GmailException(404, "Requested entity was not found."), true)

            resource == "drafts" && id == null && method == "GET" -> {
                val matching = p("q")?.let { query -> box.search(listOf("DRAFT"), query, true).map { it.id }.toSet() }
                val drafts = box.drafts.values.filter { matching == null || it.messageId in matching }
                    .sortedByDescending { box.messages[it.messageId]?.internalDate ?: 0 }
                page(drafts, p("pageToken"), p("maxResults"), "drafts") { d ->
                    JsonObject().apply {
                        addProperty("id", d.id)
                        add("message", JsonObject().apply { addProperty("id", d.messageId); addProperty("threadId", box.message(d.messageId).threadId) })
                    }
                }
            }
            resource == "drafts" && id == null && method == "POST" -> writeDraft(box, null, request(), null)
            resource == "drafts" && id == "send" && method == "POST" -> sendDraft(box, request().str("id"))
            resource == "drafts" && id != null && method == "GET" -> draftJson(box, box.draft(id), format)
            resource == "drafts" && id != null && method == "PUT" -> writeDraft(box, id, request(), null)
            resource == "drafts" && id != null && method == "DELETE" -> { box.deleteDraft(id); null }
            else -> error(404, "Not Found")
        }
    }

    private fun <T> page(items: List<T>, pageToken: String?, maxResults: String?, key: String, item: (T) -> JsonObject): JsonObject {
        // The page token here is the decimal offset of the first item, where Gmail's tokens are
        // opaque; a token that is not a number starts again at item 0. For example, maxResults=2
        // over 5 items gives nextPageToken "2", then "4", then none.
        val start = pageToken?.toIntOrNull() ?: 0
        val size = (maxResults?.toIntOrNull() ?: 100).coerceIn(1, 500)
        val pageItems = items.drop(start).take(size)
        return JsonObject().apply {
            // As Gmail does, an empty list is left out of the reply.
            if (pageItems.isNotEmpty()) add(key, JsonArray().apply { pageItems.forEach { add(item(it)) } })
            if (start + size < items.size) addProperty("nextPageToken", (start + size).toString())
            // resultSizeEstimate here is the exact count of all matches rather than an estimate as
            // in Gmail.
            addProperty("resultSizeEstimate", items.size)
        }
    }

    /* ---------------- JSON of the resources ---------------- */

    private fun threadJson(box: Mailbox, messages: List<StoredMessage>, format: String, metadataHeaders: List<String>) = JsonObject().apply {
        addProperty("id", messages.first().threadId)
        addProperty("historyId", messages.maxOf { it.historyId }.toString())
        add("messages", JsonArray().apply { messages.forEach { add(messageJson(box, it, format, metadataHeaders)) } })
    }

    private fun messageJson(box: Mailbox, m: StoredMessage, format: String, metadataHeaders: List<String>) = JsonObject().apply {
        addProperty("id", m.id)
        addProperty("threadId", m.threadId)
        if (m.labelIds.isNotEmpty()) add("labelIds", JsonArray().apply { m.labelIds.forEach { add(it) } })
        addProperty("snippet", m.snippet)
        addProperty("sizeEstimate", m.raw.size)
        addProperty("historyId", m.historyId.toString())
        addProperty("internalDate", m.internalDate.toString())
        when (format) {
            "minimal" -> {}
            "raw" -> addProperty("raw", Base64.getUrlEncoder().encodeToString(m.raw))
            "metadata" -> add("payload", JsonObject().apply {
                addProperty("partId", "")
                addProperty("mimeType", m.root.mimeType)
                addProperty("filename", "")
                add("headers", headersJson(m.root.headers.filter { h ->
                    metadataHeaders.isEmpty() || metadataHeaders.any { it.equals(h.first, true) }
                }))
            })
            else -> add("payload", partJson(m, m.root, ""))
        }
    }

    private fun headersJson(headers: List<Pair<String, String>>) = JsonArray().apply {
        headers.forEach { (name, value) -> add(JsonObject().apply { addProperty("name", name); addProperty("value", value) }) }
    }

    private fun partJson(m: StoredMessage, part: MimePart, partId: String): JsonObject = JsonObject().apply {
        addProperty("partId", partId)
        addProperty("mimeType", part.mimeType)
        addProperty("filename", part.filename)
        add("headers", headersJson(part.headers))
        add("body", JsonObject().apply {
            when {
                part.isMultipart -> addProperty("size", 0)
                part.filename.isNotEmpty() -> {
                    addProperty("attachmentId", m.attachmentId(partId))
                    addProperty("size", part.body.size)
                }
                else -> {
                    addProperty("size", part.body.size)
                    if (part.body.isNotEmpty()) addProperty("data", Base64.getUrlEncoder().encodeToString(part.body))
                }
            }
        })
        if (part.isMultipart) add("parts", JsonArray().apply {
            part.parts.forEachIndexed { i, child -> add(partJson(m, child, if (partId.isEmpty()) "$i" else "$partId.$i")) }
        })
    }

    private fun labelJson(box: Mailbox, label: Label, counts: Boolean) = JsonObject().apply {
        addProperty("id", label.id)
        addProperty("name", label.name)
        label.messageListVisibility?.let { addProperty("messageListVisibility", it) }
        label.labelListVisibility?.let { addProperty("labelListVisibility", it) }
        addProperty("type", label.type)
        if (counts) {
            val withLabel = box.messages.values.filter { label.id in it.labelIds }
            val unread = withLabel.filter { "UNREAD" in it.labelIds }
            addProperty("messagesTotal", withLabel.size)
            addProperty("messagesUnread", unread.size)
            addProperty("threadsTotal", withLabel.map { it.threadId }.toSet().size)
            addProperty("threadsUnread", unread.map { it.threadId }.toSet().size)
        }
        label.color?.let { color -> add("color", JsonObject().apply { color.forEach { (k, v) -> addProperty(k, v) } }) }
    }

    private fun draftJson(box: Mailbox, draft: Draft, format: String) = JsonObject().apply {
        addProperty("id", draft.id)
        add("message", messageJson(box, box.message(draft.messageId), format, emptyList()))
    }

    /* ---------------- drafts and sending ---------------- */

    private fun decodeRaw(raw: String?): ByteArray {
        raw ?: throw GmailException(400, "'raw' RFC822 payload message string or uploading message via /upload/* URL required")
        return Base64.getUrlDecoder().decode(raw.filterNot { it.isWhitespace() }.replace('+', '-').replace('/', '_'))
    }

    /** Creates ([draftId] null) or updates a draft from `{message: {raw, threadId}}`, or from uploaded bytes. */
    private fun writeDraft(box: Mailbox, draftId: String?, json: JsonObject, uploaded: ByteArray?): JsonObject {
        val message = json.getAsJsonObject("message") ?: JsonObject()
        val raw = uploaded ?: decodeRaw(message.str("raw"))
        val threadId = message.str("threadId")
        val draft = if (draftId == null) box.createDraft(raw, threadId) else box.updateDraft(draftId, raw, threadId)
        return draftJson(box, draft, "minimal")
    }

    private fun sendDraft(box: Mailbox, draftId: String?): JsonObject {
        val draft = box.draft(draftId ?: throw GmailException(400, "Invalid draft id"))
        val message = box.message(draft.messageId)
        box.drafts.remove(draft.id)
        return messageJson(box, send(box, message), "minimal", emptyList())
    }

    /**
     * Sends a stored message: it needs a recipient; From, Date and Message-ID are filled in when
     * missing; it leaves DRAFT for SENT, and each recipient mailbox held here gets a copy in INBOX.
     */
    private fun send(box: Mailbox, message: StoredMessage): StoredMessage {
        val recipients = listOf("To", "Cc", "Bcc").flatMap { Mime.addresses(message.header(it)) }.distinct()
        if (recipients.isEmpty()) {
            box.messages.remove(message.id)
            throw GmailException(400, "Recipient address required")
        }
        val missing = listOfNotNull(
            if (message.header("From") == null) "From: ${box.email}" else null,
            if (message.header("Date") == null) "Date: ${Mime.rfcDate(System.currentTimeMillis())}" else null,
            if (message.header("Message-ID") == null) "Message-ID: ${Mime.newMessageId(box.email.substringAfter('@'))}" else null
        )
        val raw = if (missing.isEmpty()) message.raw else (missing.joinToString("\r\n", postfix = "\r\n")).toByteArray() + message.raw
        box.messages.remove(message.id)
        val labels = message.labelIds - "DRAFT" + "SENT" + (if (box.email in recipients) listOf("INBOX", "UNREAD") else emptyList())
        val sent = StoredMessage(message.id, message.threadId, raw, LinkedHashSet(labels), System.currentTimeMillis(), 0)
        box.touch(sent)
        box.messages[sent.id] = sent
        val delivered = String(raw, Charsets.ISO_8859_1).replace(Regex("(?im)^Bcc:.*\r?\n([ \t].*\r?\n)*"), "").toByteArray(Charsets.ISO_8859_1)
        // Only mailboxes this server already holds get a copy. Other recipients get nothing and
        // produce no bounce, whereas Gmail delivers to outside addresses as well.
        recipients.filter { it != box.email && hasMailbox(it) }.forEach { mailbox(it).insert(delivered, listOf("INBOX", "UNREAD")) }
        return sent
    }

    /* ---------------- uploads ---------------- */

    private fun startUpload(box: Mailbox, s: List<String>, uploadType: String?, header: (String) -> String?, body: ByteArray): Any {
        val send = s == listOf("messages", "send") || s == listOf("drafts", "send")
        if (s.getOrNull(0) != "drafts" && !send) return error(404, "Not Found")
        return when (uploadType) {
            "resumable" -> {
                val metadata = if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
                val uploadId = UUID.randomUUID().toString().replace("-", "")
                uploads[uploadId] = Upload(box.email, s, metadata)
                Reply(200, headers = mapOf(
                    "X-GUploader-UploadID" to uploadId,
                    "Location" to "${url}upload/gmail/v1/users/me/${s.joinToString("/")}?uploadType=resumable&upload_id=$uploadId"
                ))
            }
            "multipart" -> {
                val boundary = Mime.param(header("Content-Type"), "boundary") ?: throw GmailException(400, "Missing boundary")
                val parts = Mime.splitParts(String(body, Charsets.ISO_8859_1), boundary).map { part ->
                    val split = part.indexOf("\r\n\r\n").let { if (it < 0) part.indexOf("\n\n") to 2 else it to 4 }
                    if (split.first < 0) "" else part.substring(split.first + split.second)
                }
                val metadata = parts.getOrNull(0)?.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject } ?: JsonObject()
                finishUpload(box, s, metadata, (parts.getOrNull(1) ?: "").toByteArray(Charsets.ISO_8859_1))
            }
            else -> finishUpload(box, s, JsonObject(), body)
        }
    }

    private fun finishUpload(box: Mailbox, s: List<String>, metadata: JsonObject, raw: ByteArray): JsonObject = when {
        s == listOf("messages", "send") ->
            messageJson(box, send(box, box.insert(raw, emptyList(), metadata.str("threadId"))), "minimal", emptyList())
        s == listOf("drafts", "send") -> {
            val draftId = metadata.str("id")
            if (draftId != null) box.updateDraft(draftId, raw, metadata.getAsJsonObject("message")?.str("threadId"))
            sendDraft(box, draftId ?: box.createDraft(raw, metadata.getAsJsonObject("message")?.str("threadId")).id)
        }
        else -> writeDraft(box, s.getOrNull(1), metadata, raw)
    }

    /** One PUT of a resumable upload: 308 with the Range received so far until the last byte, then the resource. */
    private fun resumeUpload(box: Mailbox, uploadId: String, header: (String) -> String?, body: ByteArray, q: Map<String, List<String>>): Any {
        // Upload sessions live only in memory and are removed only when the last byte arrives, so
        // they never expire as Gmail's do. A session is found only from requests by the same
        // account.
        val upload = uploads[uploadId]?.takeIf { it.email == box.email } ?: return error(404, "No upload session $uploadId")
        val range = header("Content-Range")?.let { Regex("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)").find(it.trim()) }
        val received = upload.data.size()
        var total: Int? = null
        if (range == null) {
            upload.data.write(body)
            total = upload.data.size()
        } else {
            total = range.groupValues[4].toIntOrNull()
            if (range.groupValues[1] != "*") {
                val start = range.groupValues[2].toInt()
                if (start <= received) {
                    val skip = received - start
                    if (skip < body.size) upload.data.write(body, skip, body.size - skip)
                }
            }
        }
        if (total != null && upload.data.size() >= total) {
            uploads.remove(uploadId)
            val result = finishUpload(box, upload.target, upload.metadata, upload.data.toByteArray().copyOf(total))
            return json(result, q)
        }
        val size = upload.data.size()
        return Reply(308, headers = if (size > 0) mapOf("Range" to "bytes=0-${size - 1}") else emptyMap())
    }

    /* ---------------- batch ---------------- */

    private fun batch(contentType: String?, outerHeader: (String) -> String?, body: ByteArray): Reply {
        val boundary = Mime.param(contentType, "boundary") ?: return error(400, "Missing boundary")
        val out = StringBuilder()
        val responseBoundary = "batch_" + UUID.randomUUID().toString().replace("-", "")
        // Parts run one after another in their order, and their number has no cap, while Gmail
        // rejects a batch of more than 100 calls.
        Mime.splitParts(String(body, Charsets.ISO_8859_1), boundary).forEach { part ->
            val (partHeaders, inner) = splitHead(part)
            val contentId = partHeaders.firstOrNull { it.first.equals("Content-ID", true) }?.second?.trim('<', '>', ' ')
            val (requestHead, requestBody) = splitHeadRaw(inner)
            val lines = requestHead.split(Regex("\r?\n"))
            val requestLine = lines.first().split(' ')
            val innerHeaders = lines.drop(1).filter { it.contains(':') }.map { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
            val innerHeader = { name: String -> innerHeaders.firstOrNull { it.first.equals(name, true) }?.second ?: if (name.equals("Authorization", true)) outerHeader(name) else null }
            val uri = URI(requestLine.getOrElse(1) { "/" })
            val reply = dispatch(requestLine[0], uri.rawPath, parseQuery(uri.rawQuery), innerHeader,
                readBody(requestBody.toByteArray(Charsets.ISO_8859_1), innerHeader("Content-Encoding")))
            out.append("--").append(responseBoundary).append("\r\n")
                .append("Content-Type: application/http\r\n")
            contentId?.let { out.append("Content-ID: <response-").append(it).append(">\r\n") }
            out.append("\r\nHTTP/1.1 ").append(reply.status).append(' ').append(reason(reply.status)).append("\r\n")
            reply.headers.forEach { (k, v) -> out.append(k).append(": ").append(v).append("\r\n") }
            if (reply.body.isNotEmpty()) out.append("Content-Type: application/json; charset=UTF-8\r\n")
            out.append("Content-Length: ").append(reply.body.size).append("\r\n\r\n")
                .append(String(reply.body, Charsets.ISO_8859_1)).append("\r\n")
        }
        out.append("--").append(responseBoundary).append("--\r\n")
        return Reply(200, out.toString().toByteArray(Charsets.ISO_8859_1), mapOf("Content-Type" to "multipart/mixed; boundary=$responseBoundary"))
    }

    private fun splitHeadRaw(text: String): Pair<String, String> {
        val crlf = text.indexOf("\r\n\r\n")
        val lf = text.indexOf("\n\n")
        return when {
            crlf >= 0 && (lf < 0 || crlf <= lf) -> text.substring(0, crlf) to text.substring(crlf + 4)
            lf >= 0 -> text.substring(0, lf) to text.substring(lf + 2)
            else -> text to ""
        }
    }

    private fun splitHead(text: String): Pair<List<Pair<String, String>>, String> {
        val (head, rest) = splitHeadRaw(text)
        return head.split(Regex("\r?\n")).filter { it.contains(':') }.map { it.substringBefore(':').trim() to it.substringAfter(':').trim() } to rest
    }

    private fun reason(status: Int) = mapOf(200 to "OK", 204 to "No Content", 308 to "Resume Incomplete", 400 to "Bad Request",
        401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found", 409 to "Conflict")[status] ?: "Error"

    companion object {
        private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
        private fun JsonObject.list(name: String): List<String> = getAsJsonArray(name)?.map { it.asString } ?: emptyList()
    }
}

/** Partial responses: `fields` such as "threads(id,historyId),nextPageToken" or "id,payload/headers". */
object Fields {
    /** Selected name -> what is selected inside it (null: all of it). */
    class Spec : LinkedHashMap<String, Spec?>()

    fun parse(fields: String): Spec = Parser(fields).list()

    private class Parser(val text: String) {
        var pos = 0

        fun list(): Spec {
            val spec = Spec()
            while (pos < text.length && text[pos] != ')') {
                item(spec)
                if (pos < text.length && text[pos] == ',') pos++
            }
            return spec
        }

        fun item(into: Spec) {
            val start = pos
            while (pos < text.length && text[pos] !in ",()/") pos++
            val name = text.substring(start, pos).trim()
            val sub: Spec? = when {
                pos < text.length && text[pos] == '(' -> { pos++; list().also { pos++ } }
                pos < text.length && text[pos] == '/' -> { pos++; Spec().also { item(it) } }
                else -> null
            }
            if (name.isEmpty()) return
            // Asking for a whole field and for part of it selects the whole field.
            into[name] = if (into.containsKey(name)) into[name]?.let { old -> sub?.let { old.apply { putAll(it) } } } else sub
        }
    }

    /**
     * Here the wildcard * counts as a plain field name and so selects nothing, whereas Google
     * partial responses take it as all fields.
     */
    fun apply(element: JsonElement, spec: Spec): JsonElement = when {
        element.isJsonArray -> JsonArray().apply { element.asJsonArray.forEach { add(apply(it, spec)) } }
        element.isJsonObject -> JsonObject().apply {
            element.asJsonObject.entrySet().forEach { (key, value) ->
                if (spec.containsKey(key)) add(key, spec[key]?.let { apply(value, it) } ?: value)
            }
        }
        else -> element
    }
}

/**
 * Runs the replacement on its own: `--port N` (or the property teltador.gmail.port; default 8091)
 * and `--seed file.json` (or teltador.gmail.seed; optional). The app reaches it with
 * -Dteltador.gmail.url=http://127.0.0.1:N/
 */
fun main(args: Array<String>) {
    val option = { name: String -> args.indexOf("--$name").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) } ?: System.getProperty("teltador.gmail.$name") }
    val server = GmailServer(option("port")?.toInt() ?: 8091)
    option("seed")?.let { server.seed(File(it)) }
    server.start()
    println("Gmail API replacement on ${server.url} (run the app with -Dteltador.gmail.url=${server.url})")
    Thread.currentThread().join()
}
