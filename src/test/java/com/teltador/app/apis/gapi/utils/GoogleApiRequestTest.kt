/*
 * Exercises GoogleApiRequest against a fresh Gmail replacement in each test. gmail() builds a
 * client whose root URL and bearer token select one mailbox, and call() turns each parsed answer
 * into a JsonObject. The attachment, batch and upload tests use GoogleApiRequest directly, for
 * streams, batches and resumable chunks.
 */
package com.teltador.app.apis.gapi.utils

import android.app.Application
import com.google.api.client.googleapis.batch.BatchCallback
import com.google.api.client.http.HttpHeaders
import com.google.api.client.http.HttpResponseException
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.gmail.Gmail
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.features.compose.ResumableRequest
import com.teltador.stubs.gmail.GmailServer
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The Gmail calls of the thread list, conversation, archive, attachment and draft jobs, made with
 * the parameters the app's requests carry, over HTTP against the Gmail replacement on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleApiRequestTest {
    private val user = "user@teltador.test"
    /**
     * 100,001 bytes from a Random seeded with 7, so every run compares against the same content.
     */
    private val attachment = ByteArray(100_001).also { Random(7).nextBytes(it) }
    private lateinit var server: GmailServer

    @Before
    fun setUp() {
        server = GmailServer().start()
        // The seed takes standard base64, while the test expects the download in the URL-safe
        // alphabet.
        val data = Base64.getEncoder().encodeToString(attachment)
        // Thread a holds an unread inbox message and the user's sent reply, which carries the
        // attachment. The third message has only the Work label, so the inbox lists exactly one
        // thread.
        server.seed("""{"accounts":[{"email":"$user","labels":[{"name":"Work"}],"messages":[
            {"from":"Ann <ann@x.test>","to":"$user","subject":"Plans","text":"First","date":1700000000000,"labelIds":["INBOX","UNREAD"],"thread":"a"},
            {"from":"$user","to":"ann@x.test","subject":"Re: Plans","text":"Second","date":1700000100000,"labelIds":["SENT"],"thread":"a",
             "attachments":[{"filename":"plan.bin","mimeType":"application/octet-stream","base64":"$data"}]},
            {"from":"bob@y.test","to":"$user","subject":"Report","text":"Work only","date":1700000200000,"labelIds":["Work"]}]}]}""")
        // The recipient of the sent draft has a mailbox here too.
        server.mailbox("ann@x.test")
    }

    /**
     * setUp starts a new server and this stops it, so no state carries over between tests.
     */
    @After
    fun tearDown() = server.stop()

    /** The Gmail service as Gapi.buildGmailService builds it, authorized as the sign-in stand-in's credential is. */
    private fun gmail(account: String = user, upload: Boolean = false): Gmail =
        Gmail.Builder(NetHttpTransport.Builder().build(), JacksonFactory.getDefaultInstance()) {
            // The account after token: picks the mailbox the replacement answers from, and the
            // recipient-inbox read below relies on this. upload adds upload/ to the root, and the
            // service path puts {userId}/... under gmail/v1/users/.
            it.headers.authorization = "Bearer token:$account"
        }.setApplicationName("Gmail API Usage")
            .setRootUrl(server.url + if (upload) "upload/" else "").setServicePath("gmail/v1/users/").build()

    /**
     * Parses the answer as Any and round-trips it through Gson into a JsonObject, so tests read
     * fields by name.
     */
    private fun call(method: String, url: String, content: String?, params: Map<String, Any?>, service: Gmail = gmail()): JsonObject =
        JsonParser.parseString(Gson().toJson(GoogleApiRequest(service, method, url, content, Any::class.java, params).execute())).asJsonObject

    /**
     * Reads the first page only (null pageToken, at most 20 threads). An answer without a threads
     * key, as an empty inbox gives, maps to an empty list.
     */
    private fun inboxThreadIds(): List<String> = call("GET", "{userId}/threads", null, mapOf(
        "userId" to "me", "maxResults" to 20, "labelIds" to listOf("INBOX"), "pageToken" to null,
        "fields" to "threads(id, historyId), nextPageToken, resultSizeEstimate", "prettyPrint" to false
    )).getAsJsonArray("threads")?.map { it.asJsonObject.get("id").asString } ?: emptyList()

    /**
     * format=full returns each message with its payload, headers and parts, which the tests below
     * read.
     */
    private fun fullThread(threadId: String) = call("GET", "{userId}/threads/$threadId", null,
        mapOf("userId" to "me", "id" to threadId, "format" to "full", "prettyPrint" to false))

    @Test
    fun listsALabelsThreadsAndFetchesOneInFull() {
        val threadIds = inboxThreadIds()
        assertEquals(1, threadIds.size)

        val messages = fullThread(threadIds[0]).getAsJsonArray("messages").map { it.asJsonObject }
        assertEquals(listOf("First", "Second"), messages.map { it.get("snippet").asString })
        val subject = messages[0].getAsJsonObject("payload").getAsJsonArray("headers")
            .map { it.asJsonObject }.first { it.get("name").asString == "Subject" }.get("value").asString
        assertEquals("Plans", subject)
    }

    @Test
    fun archivingTakesTheThreadOutOfTheInbox() {
        val threadId = inboxThreadIds().single()

        // Removing INBOX from the thread takes it off both messages; nothing is added.
        call("POST", "{userId}/threads/$threadId/modify", """{"addLabelIds":[],"removeLabelIds":["INBOX"]}""",
            mapOf("id" to threadId, "userId" to "me", "prettyPrint" to false))

        assertTrue(inboxThreadIds().isEmpty())
        val labels = fullThread(threadId).getAsJsonArray("messages").flatMap { m ->
            m.asJsonObject.getAsJsonArray("labelIds")?.map { it.asString } ?: emptyList()
        }
        // What is left per message, in order: First keeps UNREAD and Second keeps SENT, so only
        // INBOX was removed.
        assertEquals(listOf("UNREAD", "SENT"), labels)
    }

    @Test
    fun downloadsAnAttachmentByteForByte() {
        // Index 1 is the sent reply, the message that has the attachment.
        val message = fullThread(inboxThreadIds().single()).getAsJsonArray("messages")[1].asJsonObject
        val messageId = message.get("id").asString
        val part = message.getAsJsonObject("payload").getAsJsonArray("parts").map { it.asJsonObject }
            .first { it.get("filename").asString == "plan.bin" }
        val attachmentId = part.getAsJsonObject("body").get("attachmentId").asString

        // As Attachment.createUri reads it: the stream of {"data":"..."}, skipping its 9-byte prefix.
        val stream = GoogleApiRequest(gmail(), "GET", "{userId}/messages/$messageId/attachments/$attachmentId", null,
            Any::class.java, mapOf("userId" to "me", "id" to attachmentId, "messageId" to messageId, "fields" to "data", "prettyPrint" to false)
        ).executeAsInputStream()
        val body = stream.use { it.readBytes() }
        // With prettyPrint false and fields=data, the body is exactly a JSON wrapper around one
        // base64 string, so trimming the wrapper at both ends leaves the data.
        val base64 = String(body, Charsets.US_ASCII).removePrefix("{\"data\":\"").removeSuffix("\"}")
        // All 100,001 bytes must match once decoded.
        assertArrayEquals(attachment, Base64.getUrlDecoder().decode(base64))
    }

    @Test
    fun batchAnswersEachQueuedRequestAndReportsAMissingThread() {
        val service = gmail()
        val batch = service.batch()
        val answers = ArrayList<String>()
        // The second id names no thread, so this one batch holds a request that succeeds and one
        // that gets 404.
        listOf(inboxThreadIds().single(), "0000000000000000").forEach { threadId ->
            GoogleApiRequest(service, "GET", "{userId}/threads/$threadId", null, Any::class.java, mapOf(
                "userId" to "me", "format" to "minimal", "fields" to "id, historyId", "prettyPrint" to false
            )).queue(batch, Any::class.java, object : BatchCallback<Any, Any> {
                override fun onSuccess(t: Any?, responseHeaders: HttpHeaders?) { answers.add(Gson().toJson(t)) }
                override fun onFailure(e: Any?, responseHeaders: HttpHeaders?) { answers.add("failure " + Gson().toJson(e)) }
            })
        }
        batch.execute()

        // Both callbacks ran, and the asserts below read them in queue order: the found thread
        // first, the missing one second.
        assertEquals(2, answers.size)
        val thread = JsonParser.parseString(answers[0]).asJsonObject
        assertEquals(setOf("id", "historyId"), thread.keySet())
        // The failure text is passed as the assertion message, so a mismatch shows what came back.
        assertTrue(answers[1], answers[1].startsWith("failure") && answers[1].contains("404"))
    }

    @Test
    fun aResumableChunkEndingInsideACharacterGoesAsItsBytes() = runBlocking {
        // "é" is two bytes in UTF-8: the first chunk ends after the first of them.
        val raw = ("a".repeat(ResumableRequest.CHUNK_LENGTH - 1) + "é" + "b".repeat(10)).toByteArray()
        // raw.size is CHUNK_LENGTH + 11: CHUNK_LENGTH - 1 a's, the two bytes of é and ten b's.
        // realDraftSize gives the total that Content-Range reports.
        val draft = Draft.buildEmpty().apply { rfcMessageRawWithoutAttachments = raw; realDraftSize = raw.size }
        val request = GapiRequest("POST", "{userId}/drafts", null, mapOf("userId" to "me")).apply { draftToChunk = draft }
        // Builds the chunk at offset 0 for upload id upload-1 without sending it; the !! fails the
        // test if no request comes back.
        val put = ResumableRequest(Gapi.instance, request).buildGapiRequest("upload-1", 0)!!
        val sent = ByteArrayOutputStream().also { put.httpContent.writeTo(it) }.toByteArray()
        // The chunk is raw's first CHUNK_LENGTH bytes and ends on é's first byte. Decoding that
        // cut as UTF-8 and encoding it again would turn the lone byte into a replacement character
        // and change the bytes.
        assertArrayEquals(raw.copyOf(ResumableRequest.CHUNK_LENGTH), sent)
        assertEquals("bytes 0-${ResumableRequest.CHUNK_LENGTH - 1}/${raw.size}", put.requestHeaders.getFirstHeaderStringValue("Content-Range"))
    }

    @Test
    fun resumableDraftUploadThenSendDeliversToTheRecipient() {
        // 35 header bytes plus 2500 x's make 2535 bytes, sent below as chunks of 1000, 1000 and
        // 535.
        val raw = ("To: ann@x.test\r\nSubject: Upload\r\n\r\n" + "x".repeat(2500)).toByteArray()
        val params = mapOf("userId" to "me", "fields" to "id, message(id, threadId)", "prettyPrint" to false, "uploadType" to "resumable")
        // Opens the session on the upload root with the draft's JSON metadata; the raw message
        // follows in the PUTs.
        val start = GoogleApiRequest(gmail(upload = true), "POST", "{userId}/drafts", """{"message":{}}""", Any::class.java, params)
        start.requestHeaders.set("X-Upload-Content-Type", "message/rfc822")
        // The upload id in this answer's header ties every following PUT to the session, sent as
        // upload_id.
        val uploadId = start.executeUnparsed().headers.getFirstHeaderStringValue("X-GUploader-UploadID")

        var offset = 0
        var draft: JsonObject? = null
        while (draft == null) {
            // String(chunk) keeps the bytes intact here only because raw is ASCII.
            val chunk = raw.copyOfRange(offset, minOf(offset + 1000, raw.size))
            val put = GoogleApiRequest(gmail(upload = true), "PUT", "{userId}/drafts", String(chunk), Any::class.java, params + ("upload_id" to uploadId))
            // The ranges are bytes 0-999/2535, then 1000-1999/2535, then 2000-2534/2535.
            put.requestHeaders.set("Content-Range", "bytes $offset-${offset + chunk.size - 1}/${raw.size}")
            try {
                draft = JsonParser.parseString(Gson().toJson(put.execute())).asJsonObject
            } catch (e: HttpResponseException) {
                // A non-final chunk is answered 308, which the client raises as an exception. The
                // Range header, such as bytes=0-999, names the last stored byte, and the next
                // chunk starts one byte after it.
                assertEquals(308, e.statusCode)
                offset = e.headers.range.split("-").last().toInt() + 1
            }
        }
        assertEquals(2000, offset) // two 308s (bytes=0-999, 0-1999) before the last chunk

        val sent = call("POST", "{userId}/drafts/send", """{"id":"${draft.get("id").asString}"}""",
            mapOf("userId" to "me", "fields" to "id, threadId", "prettyPrint" to false))
        // The sent message carries SENT alone, with no DRAFT or INBOX label.
        val sentLabels = call("GET", "{userId}/messages/${sent.get("id").asString}", null, mapOf("userId" to "me", "format" to "minimal"))
            .getAsJsonArray("labelIds").map { it.asString }
        assertEquals(listOf("SENT"), sentLabels)
        val received = call("GET", "{userId}/threads", null, mapOf("userId" to "me", "labelIds" to listOf("INBOX")), gmail("ann@x.test"))
        // Read with the recipient's own token, the recipient's inbox shows the body cut to 200
        // characters as the snippet, with the headers left out.
        assertEquals("x".repeat(200), received.getAsJsonArray("threads")[0].asJsonObject.get("snippet").asString)
        // Sending consumed the draft: the list has no drafts key, and the sender's mailbox kept no
        // DRAFT-labelled copy.
        assertNull(call("GET", "{userId}/drafts", null, mapOf("userId" to "me")).get("drafts"))
        assertFalse(server.mailbox(user).messages.values.any { "DRAFT" in it.labelIds })
    }
}
