/*
 * Draft is a Room entity for an email being composed that turns its fields into a MIME message and
 * hands it to the mail API, either as one base64url string or in byte chunks. buildGapiRequest
 * picks the path with shouldUseStream(), storing the Context first because attachment preparation
 * needs it. On the chunked path, prepareDraftForChunking fills the @Ignore fields (header bytes,
 * outer boundary, end marker, total size), and loadChunkAtRange later slices those bytes and each
 * attachment's bytes in that same order. Once the server returns ids, saveIdsAfterUpdate stores
 * them, and the post-processing, tracker and schedule calls send the extra options to the Teltador
 * backend.
 */
package com.teltador.app.apis.model.compose

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.R
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request.CreateScheduleBody
import com.teltador.app.apis.api.Request.PostProcessingActionsBody
import com.teltador.app.apis.api.Request.PostProcessingBody
import com.teltador.app.apis.api.Request.PostProcessingFollowUpBody
import com.teltador.app.apis.api.Request.PostProcessingSendAndLabelBody
import com.teltador.app.apis.api.Request.Timer
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Request.CreateDraftBody
import com.teltador.app.apis.gapi.Request.CreateDraftWithThreadIdBody
import com.teltador.app.apis.gapi.Request.DraftMessageBody
import com.teltador.app.apis.gapi.Request.DraftMessageWithThreadIdBody
import com.teltador.app.apis.gapi.Request.UpdateDraftBody
import com.teltador.app.apis.gapi.Request.UpdateDraftWithThreadIdBody
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.thread.Header
import com.teltador.app.apis.model.thread.message.Attachment
import com.teltador.app.apis.model.user.User
import com.teltador.app.features.compose.DraftHeader
import com.teltador.app.features.compose.ResumableRequest
import com.teltador.app.features.compose.TrackerBuilder
import com.teltador.app.helpers.Helper
import com.teltador.app.repository.compose.ComposeRepository
import com.teltador.app.repository.compose.DraftRepository
import com.teltador.app.repository.thread.MessageRepository
import com.teltador.app.ui.dialog.TeltadorTimePickerDialog
import com.teltador.app.ui.viewModel.compose.ComposeViewModel.UpdateDraftPayload
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything related to the draft creation.
 */
@Entity(tableName = "draft", primaryKeys = ["uuid", "user_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id"], name = "idx_draft_fk")])
/**
 * The primary key pairs uuid with user_id, so one uuid can have one row per account, and the
 * cascade deletes a user's drafts when the User row whose email matches user_id is deleted.
 */
class Draft(
    @ColumnInfo(name = "user_id") val userId: String,
    var from: Person,
    var subject: String,
    var to: List<Person>,
    var cc: List<Person>,
    var bcc: List<Person>,
    @ColumnInfo(name = "message_html") var messageHtml: String,
    val uuid: String = UUID.randomUUID().toString()
) {
    companion object {
        private const val TAG = "[Draft]"

        const val MAX_SIZE = 25_000_000
        /**
         * Emitted between the last attachment and the closing boundary in loadChunkAtRange;
         * lineBreakSize must equal this array's length so that computeRealDraftSize counts the
         * same bytes that are sent.
         */
        val lineBreak = "\r\n".toByteArray()
        const val lineBreakSize = 2

        /**
         * Every content field starts empty and uuid is a fresh random value; userId becomes an
         * empty string when Gapi has no current user.
         */
        fun buildEmpty(): Draft {
            return Draft(
                userId = Gapi.currentUserId().orEmpty(),
                from = Person.getSomeone(),
                subject = "",
                to = listOf(),
                cc = listOf(),
                bcc = listOf(),
                messageHtml = "",
            )
        }

        /**
         * A given draftUuid keeps the draft's identity across rebuilds; otherwise a new random
         * uuid is drawn. userId falls back to the sender's email when Gapi has no user id.
         */
        fun fromPayload(payload: UpdateDraftPayload, draftUuid: String? = null): Draft {
            val draft = Draft(
                userId = Gapi.instance.userId ?: payload.from.email,
                from = payload.from,
                subject = payload.subject,
                to = payload.to,
                cc = payload.cc,
                bcc = payload.bcc,
                messageHtml = payload.messageHtml,
                uuid = draftUuid ?: UUID.randomUUID().toString()
            )
            // These are body properties, not constructor parameters, so they are set after
            // construction; sequenceId is derived from sequence, so a null sequence also clears
            // it.
            draft.apply {
                attachments = payload.attachments
                isTracked = payload.isTracked
                sendAndLabelAs = payload.sendAndLabel
                scheduleTime = payload.scheduleTime
                followUpTime = payload.followUpTime
                templateId = payload.templateId
                sequence = payload.sequence
                sequenceId = payload.sequence?.sequenceId
            }
            return draft
        }
    }

    /**
     * Filled from the server response; a non-null value makes buildGapiRequest issue a PUT to the
     * existing draft instead of a POST.
     */
    @ColumnInfo(name = "draft_id") var draftId: String? = null
    @ColumnInfo(name = "thread_id") var threadId: String? = null
    @ColumnInfo(name = "message_id") var messageId: String? = null
    @ColumnInfo(name = "is_tracked") var isTracked: Boolean = false
    var attachments: List<Attachment> = listOf()
    @ColumnInfo(name = "send_and_label_as") var sendAndLabelAs: List<String> = listOf()
    @ColumnInfo(name = "schedule_time") var scheduleTime: TeltadorTimePickerDialog.Companion.TimePicked? = null
    @ColumnInfo(name = "follow_up_time") var followUpTime: TeltadorTimePickerDialog.Companion.TimePicked? = null
    @ColumnInfo(name = "template_id") var templateId: String? = null
    /**
     * Not stored in this table: only sequenceId persists here, and the sequence itself is saved
     * separately through save() in saveInDb.
     */
    @Ignore var sequence: Sequence? = null
    @ColumnInfo(name = "sequence_id") var sequenceId: String? = null
    @ColumnInfo(name = "variable_filled_in_sequence") var variableFilledInSequence: List<Sequence.Companion.VariableFilled> = listOf()
    /**
     * The JvmName annotations give the getters isSend/isDiscarded names on the JVM while the
     * Kotlin property names stay send/discarded.
     */
    @ColumnInfo(name = "is_send") @get:JvmName("isSend") var send: Boolean = false
    @ColumnInfo(name = "is_discarded") @get:JvmName("isDiscarded") var discarded: Boolean = false
    /**
     * When set, inReplyTo and references are copied verbatim into the IN_REPLY_TO and REFERENCES
     * headers by buildMessageRaw.
     */
    @ColumnInfo(name = "in_reply_to") var inReplyTo: String? = null
    var references: String? = null

    /**
     * Copies the same content fields as fromPayload but leaves userId, uuid and the server ids
     * untouched, so the next request still targets the already-created server draft.
     */
    fun updateContentWithPayload(payload: UpdateDraftPayload) {
        from = payload.from
        subject = payload.subject
        to = payload.to
        cc = payload.cc
        bcc = payload.bcc
        messageHtml = payload.messageHtml
        attachments = payload.attachments
        isTracked = payload.isTracked
        sendAndLabelAs = payload.sendAndLabel
        scheduleTime = payload.scheduleTime
        followUpTime = payload.followUpTime
        templateId = payload.templateId
        sequence = payload.sequence
        sequenceId = payload.sequence?.sequenceId
    }

    /**
     * Drafts already sent or discarded are frozen; callers check this before pushing new content.
     */
    fun canBeUpdated(): Boolean {
        return !send && !discarded
    }

    /**
     * Both a null and an empty draftId count as not yet created on the server.
     */
    fun isCreated(): Boolean {
        return !draftId.isNullOrEmpty()
    }

    /**
     * The sequence is saved before the draft row that refers to it by sequenceId.
     */
    suspend fun saveInDb() {
        withContext(Dispatchers.Default) {
            sequence?.save()
            DraftRepository.instance.insert(this@Draft)
        }
    }

    suspend fun deleteInDb() {
        withContext(Dispatchers.Default) {
            DraftRepository.instance.delete(this@Draft)
        }
    }

    /**
     * Fire-and-forget on GlobalScope; the returned Job is not tied to any lifecycle, and nothing
     * happens when messageId is null.
     */
    fun setUpdatingState(context: Context) = GlobalScope.launch(Dispatchers.Default) {
        updateState(context.getString(R.string.updating))
    }

    fun setSendingState(context: Context) = GlobalScope.launch(Dispatchers.Default) {
        updateState(context.getString(R.string.sending))
    }

    /**
     * Replaces the cached message snippet with the state text in a colored font; for a state "S"
     * the snippet becomes "<font ...>S ...</font>".
     */
    private suspend fun updateState(state: String) {
        withContext(Dispatchers.Default) {
            val messageId = messageId ?: return@withContext
            val snippet = "<font color=\"#66bb6a\">$state ...</font>"
            MessageRepository.getInstance().setSnippetOf(messageId = messageId, snippet)
        }
    }

    /**
     * A discarded draft is not written back. A null result.id keeps the previous draftId, while
     * threadId and messageId are always overwritten from the response before the row is saved.
     */
    suspend fun saveIdsAfterUpdate(result: Response.CreateDraftResult) {
        withContext(Dispatchers.Default) {
            if (discarded) return@withContext
            this@Draft.draftId = result.id ?: this@Draft.draftId
            this@Draft.threadId = result.message.threadId
            this@Draft.messageId = result.message.id
            saveInDb()
        }
    }

    @Suppress("SpellCheckingInspection")
    suspend fun buildMessageRaw(withAttachment: Boolean = true): String {
        return withContext(Dispatchers.Default) {
            val useAttachments = attachments.isNotEmpty()
            // Derived from the uuid, so the boundary stays the same for a given draft across
            // rebuilds and chunk preparation.
            val boundary = Helper.encodeStringToBase64urlSafe(uuid).trim().plus("-teltador")
            val boundaryStart = "--$boundary"
            var boundaryForAttachments = "$boundary/mixed"
            boundaryForAttachments = "--$boundaryForAttachments"

            val headers = mutableListOf<DraftHeader>()
            headers += DraftHeader(Header.Type.FROM, value = from.formatted())
            // Uses an RFC 2047 encoded word, so non-ASCII subjects survive inside the header.
            headers += DraftHeader(
                Header.Type.SUBJECT,
                value = "=?UTF-8?B?${Helper.encodeStringToBase64(subject)}?="
            )
            if (useAttachments)
                headers += DraftHeader(
                    Header.Type.CONTENT_TYPE,
                    value = "multipart/mixed; boundary=\"$boundary/mixed\""
                )
            else
                headers += DraftHeader(
                    Header.Type.CONTENT_TYPE,
                    value = "multipart/alternative; boundary=\"$boundary\""
                )
            headers += DraftHeader(
                Header.Type.CONTENT_TRANSFER_ENCODING,
                value = "quoted-printable"
            )
            // Empty recipient lists produce no header at all rather than an empty one.
            if (to.isNotEmpty())
                headers += DraftHeader(Header.Type.TO, value = Person.arrayToString(to))
            if (cc.isNotEmpty())
                headers += DraftHeader(Header.Type.CC, value = Person.arrayToString(cc))
            if (bcc.isNotEmpty())
                headers += DraftHeader(Header.Type.BCC, value = Person.arrayToString(bcc))
            references?.let {
                headers += DraftHeader(
                    type = Header.Type.REFERENCES,
                    value = it
                )
            }

            inReplyTo?.let {
                headers += DraftHeader(
                    type = Header.Type.IN_REPLY_TO,
                    value = it
                )
            }

            // Opens the first part of the mixed body, which is itself the alternative multipart
            // holding the text and HTML bodies.
            if (useAttachments) {
                headers += DraftHeader(type = null, value = "\r\n$boundaryForAttachments")
                headers += DraftHeader(
                    Header.Type.CONTENT_TYPE,
                    value = "multipart/alternative; boundary=\"$boundary\""
                )
            }

            //TODO build text message in base64
            headers += DraftHeader(type = null, value = "\r\n$boundaryStart")
            headers += DraftHeader(
                Header.Type.CONTENT_TYPE,
                value = "text/plain; charset=\"UTF-8\""
            )
            headers += DraftHeader(Header.Type.CONTENT_TRANSFER_ENCODING, value = "7bit")
            headers += DraftHeader(type = null, value = "\r\n${buildText()}")
            // Separates the plain-text part from the HTML part that follows.
            headers += DraftHeader(type = null, value = boundaryStart)

            //TODO build html message in base64
            headers += DraftHeader(
                Header.Type.CONTENT_TYPE,
                value = "text/html; charset=\"UTF-8\""
            )
            headers += DraftHeader(
                type = null,
                value = "\r\n<div dir=\"auto\">$messageHtml</div>"
            )
            // The trailing "--" closes the inner alternative multipart.
            headers += DraftHeader(type = null, value = "$boundaryStart--")

            // Without attachments the alternative multipart is the whole body and the result is
            // complete.
            if (!useAttachments)
                return@withContext DraftHeader.arrayToString(headers)

            val attachmentMultipartEnd = DraftHeader(type = null, value = "$boundaryForAttachments--")
            // Used by chunking: this records the outer boundary and its closing line for later,
            // then returns the text without attachment parts or the closing mixed boundary;
            // loadChunkAtRange and the attachments add those bytes themselves.
            if (!withAttachment) {
                attachmentBoundary = boundaryForAttachments
                attachmentBoundaryEnd = attachmentMultipartEnd.inline().toByteArray()
                return@withContext DraftHeader.arrayToString(headers)
            }

            // Each attachment renders its own part, opened with the outer mixed boundary.
            attachments.forEach { attachment ->
                headers += attachment.buildRaw(boundaryForAttachments)
            }

            headers += attachmentMultipartEnd

            DraftHeader.arrayToString(headers)
        }
    }

    /**
     * Encodes the full message, attachments included, into the url-safe base64 form that goes in
     * the API's raw field.
     */
    suspend fun buildMessageRawBase64(): String {
        return withContext(Dispatchers.Default) {
            Helper.encodeStringToBase64urlSafe(buildMessageRaw())
        }
    }

    /**
     * The plain-text alternative is the HTML body converted to text.
     */
    private fun buildText(): String {
        return Helper.fromHtmlToString(messageHtml)
    }

    @ColumnInfo(name = "tracker_builder") var trackerBuilder: TrackerBuilder? = null

    /**
     * Only tracked drafts without a schedule get a tracker. It rewrites messageHtml, so it must
     * run before the raw message is built; the builder is kept for startPostProcessing and
     * sendWithApi.
     */
    suspend fun addTrackerIfRequire() {
        withContext(Dispatchers.Default) {
            if (isTracked && scheduleTime == null) {
                val trackerBuilder = TrackerBuilder(subject, from, to, cc, bcc)
                messageHtml = trackerBuilder.insertTrackerInMessage(messageHtml)
                this@Draft.trackerBuilder = trackerBuilder
            }
        }
    }

    /**
     * Sums the HTML body's bytes and each attachment's base64Size; headers and the plain-text part
     * are not counted.
     */
    fun estimatedSize(): Int {
        return messageHtml.toByteArray().size +
                attachments.sumOf { it.base64Size }
    }

    /**
     * The threshold is 5 * 1024 * 1024 = 5,242,880 bytes; for example, 4,000,000 HTML bytes plus a
     * 2,000,000-byte attachment exceeds it and selects chunking.
     */
    fun shouldUseStream(): Boolean {
        return estimatedSize() > 5 * 1024 * 1024
    }

    /**
     * The Context is stored first because prepareAttachments returns without doing anything when
     * it is null. On the chunked path raw is null, and the draft rides along as draftToChunk so
     * the uploader can pull bytes. For example, draftId "d1" with no threadId gives PUT
     * {userId}/drafts/d1 with an UpdateDraftBody.
     */
    suspend fun buildGapiRequest(context: Context? = null): GapiRequest {
        val useChunking = shouldUseStream()
        mContext = context
        if (useChunking) prepareDraftForChunking() else prepareAttachments()
        val threadId = this@Draft.threadId
        val draftId = this@Draft.draftId
        val rawMessage = if (useChunking) null else buildMessageRawBase64()
        val method: String
        var url = "{userId}/drafts"
        val body: ResumableRequest
        if (draftId != null) {
            url += "/$draftId"
            method = "PUT"
            body =
                if (threadId != null) UpdateDraftWithThreadIdBody(
                    id = draftId,
                    message = DraftMessageWithThreadIdBody(raw = rawMessage, threadId = threadId)
                )
                else UpdateDraftBody(
                    id = draftId,
                    message = DraftMessageBody(raw = rawMessage)
                )
        } else {
            method = "POST"
            body =
                if (threadId != null) CreateDraftWithThreadIdBody(
                    message = DraftMessageWithThreadIdBody(raw = rawMessage, threadId = threadId)
                )
                else CreateDraftBody(message = DraftMessageBody(raw = rawMessage))
        }

        // The fields mask limits the response to the draft id and the message id and threadId,
        // which is exactly what saveIdsAfterUpdate reads.
        val gapiRequest = GapiRequest(
            method,
            url,
            body,
            mapOf("userId" to "me", "fields" to "id, message(id, threadId)", "prettyPrint" to false)
        )

        if (useChunking) gapiRequest.draftToChunk = this

        return gapiRequest
    }

    /**
     * Chunking state exists only in memory and is rebuilt by prepareDraftForChunking; none of it
     * is persisted.
     */
    @Ignore var rfcMessageRawWithoutAttachments: ByteArray? = null
    @Ignore var attachmentBoundary: String? = null
    @Ignore var attachmentBoundaryEnd: ByteArray? = null
    @Ignore var realDraftSize: Int? = null
    @Transient
    private var mContext: Context? = null

    /**
     * The state is cleared first because computeRealDraftSize returns early once realDraftSize is
     * set. buildMessageRaw(false) must run before the attachment loop, since it is what sets
     * attachmentBoundary.
     */
    suspend fun prepareDraftForChunking() {
        withContext(Dispatchers.Default) {
            rfcMessageRawWithoutAttachments = null
            attachmentBoundary = null
            attachmentBoundaryEnd = null
            realDraftSize = null
            rfcMessageRawWithoutAttachments = buildMessageRaw(withAttachment = false).toByteArray()

            prepareAttachments()
            attachmentBoundary?.let {
                attachments.forEach { attachment ->
                    attachment.prepareAttachmentForChunking(it)
                }
            }

            computeRealDraftSize()
        }
    }

    /**
     * Does nothing without a stored Context. Large drafts only get a Uri for each attachment to
     * stream from, while small ones load their data into memory.
     */
    private suspend fun prepareAttachments() {
        withContext(Dispatchers.Default) {
            val context = mContext ?: return@withContext
            attachments.forEach { attachment ->
                if (shouldUseStream()) attachment.createUriIfNull(context)
                else attachment.fillData(context)
            }
        }
    }

    /**
     * The total matches the byte layout of loadChunkAtRange: header bytes, then each attachment's
     * realAttachmentSize, then a 2-byte line break, then the end marker. For example, 1000 + 3000
     * + 2 + 40 = 4042.
     */
    suspend fun computeRealDraftSize() {
        withContext(Dispatchers.Default) {
            val rfcMessageRawWithoutAttachments =
                this@Draft.rfcMessageRawWithoutAttachments ?: return@withContext
            if (this@Draft.realDraftSize != null) return@withContext
            realDraftSize = rfcMessageRawWithoutAttachments.size
            attachmentBoundaryEnd?.let {
                realDraftSize =
                    (realDraftSize ?: 0) + attachments.sumOf { it.realAttachmentSize ?: 0 } +
                            lineBreakSize + it.size
            }
        }
    }

    // Reads up to chunkLength bytes of the full raw message starting at offset; null when nothing is left
    suspend fun loadChunkAtRange(offset: Int, chunkLength: Int = ResumableRequest.CHUNK_LENGTH): ByteArray? {
        return withContext(Dispatchers.Default) st@{
            // rangeEnd is exclusive. With 1000 header bytes, offset 0 and length 500, the chunk is
            // bytes 0 to 499, taken directly from the header array.
            val rangeEnd = offset + chunkLength
            var nextChunk: ByteArray = byteArrayOf()
            val draftWithoutAttachmentsSize = rfcMessageRawWithoutAttachments?.size ?: 0
            if (offset < draftWithoutAttachmentsSize) {
                rfcMessageRawWithoutAttachments?.let { draftWithoutAttachments ->
                    if (rangeEnd < draftWithoutAttachmentsSize)
                        return@st draftWithoutAttachments.copyOfRange(offset, rangeEnd)
                    nextChunk += draftWithoutAttachments.copyOfRange(
                        offset,
                        draftWithoutAttachmentsSize
                    )
                }
            }
            // The offset relative to the attachment bytes; it is negative when the chunk starts
            // inside the headers. With 1000 header bytes, offset 800 and length 500, the headers
            // give 200 bytes, the value -200 is clamped to 0, and the first attachment supplies
            // the other 300.
            var updatedRangeFirst = offset - draftWithoutAttachmentsSize
            for (attachment in attachments) {
                // Attachments lying wholly before the offset are skipped. With 1000 header bytes,
                // offset 5000 and attachments of 3000 and 4000 bytes, the first is skipped and
                // reading starts 1000 bytes into the second.
                if ((attachment.realAttachmentSize ?: 0) <= updatedRangeFirst) {
                    updatedRangeFirst -= attachment.realAttachmentSize ?: 0
                    continue
                }
                if (nextChunk.size < chunkLength) {
                    if (updatedRangeFirst < 0) updatedRangeFirst = 0
                    val nextLength = chunkLength - nextChunk.size
                    nextChunk +=
                        attachment.loadNextBytes(mContext, updatedRangeFirst, nextLength)
                    updatedRangeFirst = 0
                }
            }
            // A chunk shorter than requested means the attachment bytes ran out, so the line break
            // and outer end marker counted by computeRealDraftSize are appended.
            if (nextChunk.size < chunkLength && attachments.isNotEmpty())
                nextChunk += lineBreak + (attachmentBoundaryEnd ?: byteArrayOf())
            // An empty result is reported as null.
            return@st if (nextChunk.isEmpty()) null else nextChunk
        }
    }

    /**
     * Without a messageId nothing is sent. Each enabled option adds one action: tracking only when
     * a builder exists and isTracked is set, send-and-label when labels exist, follow-up with its
     * timestamp divided by 1000 (90000 becomes 90), template when a template or sequence is set,
     * and enrollment for the "to" recipients. The call is skipped when no actions remain.
     */
    suspend fun startPostProcessing(instance: Teltador = Teltador.instance) {
        withContext(Dispatchers.Default) st@{
            val messageId = messageId ?: return@st
            val actions = mutableListOf<PostProcessingActionsBody>()

            trackerBuilder?.let {
                if (isTracked) {
                    val trackerBuilt = it.buildPostProcessingAction(
                        draftId,
                        this@Draft.threadId,
                        messageId
                    )
                    actions += PostProcessingActionsBody(
                        type = "tracked",
                        params = trackerBuilt,
                    )
                }
            }

            if (sendAndLabelAs.isNotEmpty())
                actions += PostProcessingActionsBody(
                    type = "sendandlabel",
                    params = PostProcessingSendAndLabelBody(labelIds = sendAndLabelAs)
                )

            followUpTime?.let { followUp ->
                actions += PostProcessingActionsBody(
                    type = "followup",
                    params = PostProcessingFollowUpBody(
                        action = "followup",
                        draftId = draftId,
                        ifnoreply = followUp.ifnoreply ?: false,
                        timer = Timer(
                            timestamp = followUp.timestamp / 1000
                        )
                    )
                )
            }

            if (templateId != null || sequence != null)
                actions += PostProcessingActionsBody("template")

            sequence?.let {
                actions += PostProcessingActionsBody(
                    "enrollment",
                    it.buildPostProcessingAction(Person.arrayToRecipients(to))
                )
            }

            val postProcessBody = PostProcessingBody(
                messageId = messageId,
                actions = actions
            )

            if (postProcessBody.actions.isNotEmpty())
                ComposeRepository.instance.callPostProcessing(postProcessBody, instance)
        }
    }

    /**
     * Returns null when there is no tracker builder or the builder yields no body; otherwise it
     * returns whatever saveTracker returns.
     */
    suspend fun sendWithApi(instance: Teltador = Teltador.instance): Any? {
        return withContext(Dispatchers.Default) st@{
            val trackerBuilder = trackerBuilder ?: return@st null
            val trackerBody = trackerBuilder.buildCreateTrackerBody(
                draftId = draftId,
                threadId = threadId,
                messageId = messageId,
                sendAndLabelAs = sendAndLabelAs,
                followUpTime = followUpTime,
                sequenceBody = sequence?.buildPostProcessingAction(Person.arrayToRecipients(to))
            ) ?: return@st null

            ComposeRepository.instance.saveTracker(trackerBody, instance)
        }
    }

    /**
     * The schedule always marks links as tracked, sets snoozed when a follow-up exists, and sends
     * its time divided by 1000. The follow-up timestamp is passed as stored, without that
     * division, and only when a threadId exists.
     */
    suspend fun scheduleDraft(instance: Teltador = Teltador.instance) {
        withContext(Dispatchers.Default) {
            scheduleTime?.let { scheduleTime ->
                ComposeRepository.instance.createSchedule(
                    CreateScheduleBody(
                        draftId = draftId,
                        threadId = threadId,
                        messageId = messageId,
                        labels = sendAndLabelAs,
                        linkTracked = true,
                        tracked = isTracked,
                        snoozed = followUpTime != null,
                        ifnoreply = scheduleTime.ifnoreply ?: false,
                        timer = Timer(
                            timestamp = scheduleTime.timestamp / 1000
                        ),
                        options = listOfNotNull(sequence?.buildScheduleOption(Person.arrayToRecipients(to)))
                    ),
                    instance
                )
            }

            followUpTime?.let { followUpTime ->
                val previousThreadId = threadId ?: return@withContext
                ComposeRepository.instance.createFollowUp(
                    threadId = previousThreadId,
                    messageId = messageId,
                    draftId = draftId,
                    timestamp = followUpTime.timestamp,
                    ifNoReply = followUpTime.ifnoreply ?: false,
                    teltador = instance
                )
            }
        }
    }

}
