/*
 * Holds one email message as a Room row, keyed by message id, thread id and user id, and removed
 * by cascade when its parent thread row is deleted. The once-only initialize step sets the user
 * id, prunes Received headers, builds sanitized body HTML from the MIME payload, may split quoted
 * replies and the signature into their own fields, and then fixes the received date.
 * initializeForConversation must run before initializeForAdapter, because the adapter step formats
 * inlineReceivers into the receiver label. loadImages fills the non-persisted WithImages copies of
 * the body, replies and signature by inserting inline attachment data. Many @Ignore fields hold
 * per-screen UI state and cached display values, and copy, equals and hashCode carry them along.
 */
package com.teltador.app.apis.model.thread.message

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateUtils
import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index

import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.thread.Header
import com.teltador.app.apis.model.thread.Payload
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.Avatar
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.extension.removeCleartextTraffic
import com.teltador.app.helpers.extension.removeJavaScript
import com.teltador.app.helpers.extension.removeTrackers
import com.teltador.app.ui.viewModel.ThreadListViewModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * The composite key matches the foreign key on (thread_id, user_id), so the same message id can
 * exist once per thread and user, and deleting a thread row deletes its messages.
 */
@Entity(tableName = "message", primaryKeys = ["id", "thread_id", "user_id"],
    foreignKeys = [ForeignKey(entity = Thread::class, parentColumns = ["id", "user_id"], childColumns = ["thread_id", "user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["thread_id", "user_id"], name = "idx_message_ids")])
class Message(
    var id: String,
    @ColumnInfo(name = "thread_id") var threadId: String,
    @ColumnInfo(name = "user_id") var userId: String,
    @ColumnInfo(name = "history_id") val historyId: Int,
    @ColumnInfo(name = "label_ids") var labelIds: List<String>?  = emptyList(),
    var snippet: String,
    @ColumnInfo(name = "internal_date") var internalDate: Long,
    @Embedded(prefix = "payload_") var payload: Payload?,
) : BaseListItem() {


    /**
     * Evaluated once at construction from the constructor values, so later changes to userId in
     * initialize do not change it. The sum of three hashes wraps on Int overflow.
     */
    @Ignore override val identifier = id.hashCode() + threadId.hashCode() + userId.hashCode()

    /**
     * Guards initialize so it runs once. copy carries it over, so a copied message also skips
     * re-initialization.
     */
    @Ignore private var mIsInitialized = false
    /**
     * Once set, formattedReceivedDate returns it directly without parsing headers again.
     */
    @ColumnInfo(name = "received_date") var receivedDate: Long? = null
    @ColumnInfo(name = "image_url") var imageUrl: String? = null
    var html: String? = null
    @ColumnInfo(name = "replies_html") var repliesHtml: String? = null
    @ColumnInfo(name = "signature_html") var signatureHtml: String? = null
    /**
     * Not persisted. Null means loadImages has not produced a version with images, and loadImages
     * returns early once htmlWithImages is non-null.
     */
    @Ignore var htmlWithImages: String? = null
    @Ignore var repliesHtmlWithImages: String? = null
    @Ignore var signatureHtmlWithImages: String? = null
    var attachments: List<Attachment>? = null
    @Ignore var showDetail = false
    @Ignore var isExpanded = false
    @ColumnInfo(name = "is_schedule") var isScheduled = false
    @Ignore var isLastMessage = false
    @Ignore var showUpperDivider = false
    @Ignore var sender: Person? = null

    /**
     * Stays empty until initializeForConversation fills it, and getReceivers formats whatever it
     * holds.
     */
    @Ignore var inlineReceivers: String = ""

    /**
     * Cached by initializeForAdapter so view binding need not rebuild the avatar, receiver text or
     * date.
     */
    @Ignore var computedSenderDrawable: Drawable? = null
    @Ignore var computedReceiver: String? = null
    @Ignore var computedFormattedReceivedDate: String? = null

    @Ignore var computedTo: List<Person> = emptyList()
    @Ignore var computedCc: List<Person> = emptyList()
    @Ignore var computedBcc: List<Person> = emptyList()

    suspend fun initialize(
        initForConversation: Boolean,
        userEmail: String? = Gapi.currentUserId()
    ) = withContext(Dispatchers.Default) {
        // A second call does nothing. With no user email nothing is done and the flag stays false,
        // so a later call can still initialize.
        if (mIsInitialized || userEmail == null) return@withContext
        mIsInitialized = true
        // Overwrites a primary key column with the current account email.
        this@Message.userId = userEmail
        // Headers are pruned before the body is built, and receivedDate is set last, so the date
        // lookup reads the Received header that was kept.
        removeOldReceivedHeaders()
        buildBody(initForConversation)
        // Keeps an existing receivedDate; otherwise it is parsed from the headers or falls back to
        // internalDate.
        receivedDate = formattedReceivedDate
    }

    fun initializeForConversation(): Boolean {
        // Builds a short list of first words. For example, a person with display name "Jane Doe"
        // plus the current user gives "Jane, me". A person with no display name contributes the
        // address up to its first space.
        inlineReceivers = getTo().joinToString(", ") {
            if (it.isMe)
                "me"
            else (it.displayName ?: it.email).split(" ")[0]
        }
        return true
    }

    //Inline receiver is required, please ensure to call initialize conversation before
    fun initializeForAdapter(context: Context) {

        // Always cleared here; nothing in this method sets it back to true.
        isLastMessage = false

        // buildSender with allowMe false also replaces the cached sender used by getSender.
        val person = buildSender(false, true)
        val bitmap = Avatar(person.email, person.displayName).build()
        computedSenderDrawable = BitmapDrawable(context.resources, bitmap)

        // Reads inlineReceivers, so initializeForConversation must have run first, or the label is
        // built from an empty string.
        computedReceiver = getReceivers(context)
        computedFormattedReceivedDate = getFormattedReceivedDate(context)
        computedTo = getTo(false, true)
        computedCc = getCc(false, true)
        computedBcc = getBcc(false, true)
    }

    //Label
    fun isUnread() = haveLabelId(Label.LabelSystem.UNREAD.id)
    fun isDraft() = haveLabelId(Label.LabelSystem.DRAFT.id)
    fun isTrashed() = haveLabelId(Label.LabelSystem.TRASH.id)
    fun isNotDraft() = !isDraft()


    //Headers fields
    private fun getPerson(
        headerType: Header.Type,
        allowMe: Boolean = true,
        saveInRoom: Boolean = true
    ): List<Person> {
        // A missing payload, missing header or null value gives an empty list instead of null.
        return getHeaderByName(headerType)?.value?.let { Person.fromString(it, allowMe, saveInRoom) }
            ?: emptyList()
    }

    fun getSender(allowMe: Boolean = true, saveInRoom: Boolean = true): Person {
        // Once a sender is cached, it is returned whatever allowMe and saveInRoom are passed.
        return sender ?: buildSender(allowMe, saveInRoom)
    }

    fun getReplyTo(allowMe: Boolean = true, saveInRoom: Boolean = true): Person {
        // Prefers the first Reply-To address and falls back to the sender.
        return getPerson(Header.Type.REPLY_TO, allowMe, saveInRoom).firstOrNull()
            ?: getSender(allowMe, saveInRoom)
    }

    fun getReceivers(context: Context): String {
        // Fills the to_with_name format string using the device's default locale.
        return Formatter(StringBuilder(), Locale.getDefault())
            .format(context.getString(R.string.to_with_name), inlineReceivers).toString()
    }

    fun buildSender(allowMe: Boolean = true, saveInRoom: Boolean = true): Person {
        // With no parsable From header, a fixed placeholder person is used. In both cases the
        // result overwrites the cached sender.
        return (getPerson(Header.Type.FROM, allowMe, saveInRoom).firstOrNull()
            ?: Person("Someone", "someone@gmail.com", allowMe)).also {
            sender = it
        }
    }

    fun getTo(allowMe: Boolean = true, saveInRoom: Boolean = true) =
        getPerson(Header.Type.TO, allowMe, saveInRoom)

    fun getCc(allowMe: Boolean = true, saveInRoom: Boolean = true) =
        getPerson(Header.Type.CC, allowMe, saveInRoom)

    fun getBcc(allowMe: Boolean = true, saveInRoom: Boolean = true) =
        getPerson(Header.Type.BCC, allowMe, saveInRoom)

    fun getSubject(context: Context? = null): String {
        // The fallback chain is a non-empty Subject header, then the localized no_subject text,
        // then an empty string when no context is given.
        val subject = getHeaderValueByName(Header.Type.SUBJECT)?.takeIf { it.isNotEmpty() }
            ?: context?.getString(R.string.no_subject) ?: ""
        // Decodes HTML entities and trims. If that leaves nothing, for example a subject of only
        // spaces, the raw subject is returned instead.
        return Helper.fromHtmlToString(subject).trim().takeIf { it.isNotEmpty() } ?: subject
    }

    val messageId get() = getHeaderValueByName(Header.Type.MESSAGE_ID)

    val inReplyTo get() = getHeaderValueByName(Header.Type.IN_REPLY_TO)

    val references get() = getHeaderValueByName(Header.Type.REFERENCES)

    fun getContentType() = getHeaderValueByName(Header.Type.CONTENT_TYPE)

    /**
     * A case-sensitive prefix test, so types such as multipart/alternative count as having no
     * attachment.
     */
    fun hasAttachment() = getContentType()?.startsWith("multipart/mixed") == true

    //Snippet

    fun getFormattedSnippet(): Spanned = Helper.fromHtml(snippet)

    //Labels

    fun haveLabelId(labelId: String) = labelIds?.contains(labelId) == true

    /**
     * html is only set by buildBody, so null means the body has not been built from a payload.
     */
    fun isFullyLoaded() = html != null

    /**
     * Concatenates in display order of body, replies and signature, with null parts treated as
     * empty.
     */
    val fullHtml get() = "" + html.orEmpty() + repliesHtml.orEmpty() + signatureHtml.orEmpty()

    private suspend fun removeOldReceivedHeaders() = withContext(Dispatchers.Default) {
        val receivedHeader = getHeaderByName(Header.Type.RECEIVED)
        // Both sides are lowercased, so Received headers match whatever their case.
        val receivedName = Header.Type.RECEIVED.ucName.lowercase(Locale.getDefault())
        payload?.apply {
            // Keeps every header that is not Received, plus the Received header that
            // getHeaderByName returned, and stores the result as a new mutable list. Null headers
            // stay null.
            headers = headers?.filter {
                it.name.lowercase(Locale.getDefault()) != receivedName || it == receivedHeader
            }?.toMutableList()
        }
        return@withContext
    }

    /**
     * Take all the html body from GMAIL
     */
    suspend fun buildBody(initForConversation: Boolean) = withContext(Dispatchers.Default) {
        var htmlBody = ""

        // For multipart payloads, HTML is searched first and text/plain only on a second pass if
        // nothing was found. Attachments are collected from the same parts. When parts are null or
        // empty, takeIf yields null and the single-body branch runs instead.
        payload?.parts?.takeIf { it.isNotEmpty() }?.also {
            htmlBody = loopPartsData(it)

            if (htmlBody.isEmpty()) {
                //Nothing found, retry with text/plain parts only
                htmlBody = loopPartsData(it, true)
            }

            attachments = loopPartsAttachment(it, id)
        } ?: payload?.also { payload ->
            if (payload.mimeType != null && payload.body?.data != null) {
                // The body is base64url-decoded. text/plain is HTML-escaped and each line break
                // becomes <br>, so "a<b\r\nc" becomes "a&lt;b<br>c". Any other mime type is used
                // as HTML unchanged.
                val asHtml = Helper.decodeBase64urlToString(payload.body!!.data!!)
                htmlBody = if (payload.mimeType == "text/plain") {
                    TextUtils.htmlEncode(asHtml).replace("(\\r\\n|\\n|\\r)".toRegex(), "<br>")
                } else
                    asHtml
            }
        }

        if (htmlBody.isNotEmpty()) {
            // The parsed document goes through the three extension functions in this order before
            // it is serialized back to a string.
            val parsedHtml = Jsoup.parse(htmlBody).apply {
                removeJavaScript()
                removeTrackers()
                removeCleartextTraffic()
            }
            htmlBody = Helper.inlineText(parsedHtml.html())
            html = Helper.inlineText(htmlBody)
            // Drafts and non-conversation loads keep the whole body in html, with no split into
            // replies or signature.
            if (initForConversation && isNotDraft()) splitRepliesAndSignature()
        }
        //Load all image simply present in html
        loadImages(false)
    }

    /**
     * Text contained in the parts
     * @return the text found
     */
    internal suspend fun loopPartsData(
        parts: List<MessagePart>,
        onlyTextPlain: Boolean = false
    ): String {
        // Runs the part walk on the Default dispatcher. onlyTextPlain is passed through unchanged.
        return withContext(Dispatchers.Default) {
            loopPartsDataWork(parts, onlyTextPlain)
        }
    }

    /**
     * Attachments contained in the parts
     * @return list of attachments
     */
    internal suspend fun loopPartsAttachment(
        parts: List<MessagePart>,
        messageId: String
    ): List<Attachment> {
        // Runs the attachment walk on the Default dispatcher for the given message id.
        return withContext(Dispatchers.Default) {
            loopPartsAttachmentWork(parts, messageId)
        }
    }

    private suspend fun splitRepliesAndSignature() = withContext(Dispatchers.Default) {

        // Nothing to do when both parts were already split or no body exists yet.
        if (repliesHtml != null && signatureHtml != null) return@withContext
        val htmlString = html ?: return@withContext

        val doc = Jsoup.parse(htmlString)
        // Takes the first element matching any quote marker, stores its outer HTML as repliesHtml
        // and removes it from doc, so the rewritten html no longer contains it.
        if (repliesHtml == null) {
            //Find replies
            val query = "[data-marker=\"__QUOTED_TEXT__\"], blockquote, .gmail_quote, .yahoo_quoted"

            Helper.findFirstInDOM(doc, query)?.also {
                repliesHtml = Helper.inlineText(addAndRemoveElement(null, it))
            }
        }

        // The signature is searched in the html string from before the replies were removed.
        if (signatureHtml == null) findSignatureInHtml(html ?: "")?.also {
            signatureHtml = Helper.inlineText(it)
        }

        // html is rebuilt from doc without the replies. The signature is then removed by plain
        // string replacement, which deletes every identical occurrence.
        html = Helper.inlineText(doc.html())
        signatureHtml?.also {
            html = html?.replace(it, "")
        }
    }

    private fun addAndRemoveElement(currentString: String?, element: Element): String {
        // outerHtml is read before the also block runs, so the returned string still holds the
        // element even though it is then detached from its document. currentString, or an empty
        // string when null, is appended after it.
        return "" + element.outerHtml() + currentString.orEmpty().also {
            element.remove()
        }
    }

    suspend fun hasImagesToLoad(): Boolean {
        return withContext(Dispatchers.Default) {
            return@withContext try {
                // True when any inline attachment that can be put into HTML has a content id
                // present in the body, replies or signature. Null attachments give false.
                attachments?.any {
                    val formattedContentId = it.formattedContentId
                    it.isInlineAttachment && it.canBeInsertedInHtml()
                            && formattedContentId != null
                            &&
                            htmlContainAttachment(formattedContentId)
                } ?: false

            } catch (t: Throwable) {
                // Cancellation is logged as a warning and swallowed here, so callers get false
                // instead of the exception.
                if (t is CancellationException)
                    Logger.warn(TAG, "[:hasImagesToLoad] Exception: ${t.localizedMessage}", t)
                else
                    Logger.error(TAG, "[:hasImagesToLoad] Exception: ${t.localizedMessage}", t)
                false
            }
        }
    }

    suspend fun loadImages(fetchData: Boolean) = withContext(Dispatchers.Default) {

        // Skips the whole run once body images exist, even if replies or signature images were
        // never inserted.
        if (htmlWithImages != null) return@withContext

        try {
            val attachmentsCopy = attachments ?: return@withContext

            for (attachment in attachmentsCopy) {

                val formattedContentId = attachment.formattedContentId

                // With fetchData false, every attachment is skipped here, so no data is fetched
                // and nothing is inserted.
                if (!attachment.isInlineAttachment
                    || !attachment.canBeInsertedInHtml()
                    || formattedContentId == null
                    || !htmlContainAttachment(formattedContentId)
                    || !fetchData
                ) continue

                try {
                    // Cancellation is rethrown to the outer catch. Any other failure skips only
                    // this attachment.
                    attachment.fillData()
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    Logger.error(TAG, "[:loadImages] Exception: ${t.localizedMessage}", t)
                    continue
                }

                when {
                    // Each attachment goes into the first of body, replies or signature that
                    // contains its id. Each insert builds on the previous WithImages string, so
                    // two body images give one htmlWithImages holding both.
                    html?.contains(formattedContentId) == true -> insertImage(
                        if (htmlWithImages != null) htmlWithImages!! else html!!,
                        formattedContentId,
                        attachment
                    ).also {
                        htmlWithImages = it
                    }

                    repliesHtml?.contains(formattedContentId) == true -> insertImage(
                        if (repliesHtmlWithImages != null) repliesHtmlWithImages!! else repliesHtml!!,
                        formattedContentId,
                        attachment
                    ).also {
                        repliesHtmlWithImages = it
                    }

                    signatureHtml?.contains(formattedContentId) == true -> insertImage(
                        if (signatureHtmlWithImages != null) signatureHtmlWithImages!! else signatureHtml!!,
                        formattedContentId,
                        attachment
                    ).also {
                        signatureHtmlWithImages = it
                    }
                }
            }
        } catch (t: Throwable) {
            // The outer catch logs and does not rethrow, so loadImages returns normally even when
            // cancelled.
            if (t is CancellationException)
                Logger.warn(TAG, "[:loadImages] CancellationException: ${t.localizedMessage}", t)
            else
                Logger.error(TAG, "[:loadImages] Exception: ${t.localizedMessage}", t)
        }
    }

    private fun htmlContainAttachment(contentId: String): Boolean {
        // Checks all three HTML parts together with one substring test.
        return ("" + html + repliesHtml + signatureHtml).contains(contentId)
    }

    private suspend fun insertImage(
        htmlToInsert: String,
        contentId: String,
        attachment: Attachment
    ) = withContext(Dispatchers.Default) {
        return@withContext insertImageWork(attachment, contentId, htmlToInsert)
    }

    private fun getHeaderValueByName(headerType: Header.Type) : String? = getHeaderByName(headerType)?.value

    private fun getHeaderByName(headerType: Header.Type) : Header? {
        return payload?.headers?.let { headers ->
            Helper.getHeaderByName(headers, headerType.ucName)
        }
    }

    private fun getHeadersByName(headerType: Header.Type) : List<Header> {
        // Unlike getHeaderByName, this returns every header whose name matches, ignoring case.
        return payload?.headers?.filter { it.name.equals(headerType.ucName, ignoreCase = true) } ?: emptyList()
    }

    /**
     * Takes the text after the last comma of the Received value, trimmed, and parses it with the
     * default date pattern. A parse failure gives null.
     */
    private fun findDateInReceived() =
        getHeaderByName(Header.Type.RECEIVED)?.value
            ?.split(",")?.takeIf { it.isNotEmpty() }?.last()?.trim()?.let {
                parseDateStringToLong(
                    it
                )
            }

    /**
     * Order of preference: the stored receivedDate, then the Received header, then the Date
     * header's text after its last comma. If the Date header fails to parse, an error is logged
     * and internalDate is used; with no Date header, internalDate is used directly.
     */
    val formattedReceivedDate: Long get() {
        return receivedDate ?: findDateInReceived()
            ?: getHeaderByName(Header.Type.DATE)?.let { header ->
                header.value?.split(",")?.takeIf { it.isNotEmpty() }?.last()?.trim()
                    ?.let { parseDateStringToLong(it) }?.let {
                        // A non-local return from the getter, which skips the error log when
                        // parsing succeeds.
                        return it
                    }
                Logger.error(TAG, "[:getFormattedReceivedDate] Date: ${header.value}")
                internalDate
            }
            ?: internalDate
    }

    fun getFormattedReceivedDate(
        context: Context,
        bulkType: ThreadListViewModel.BulkThreadTypes? = null
    ): String {
        val currentTime = Calendar.getInstance();
        currentTime.timeInMillis = formattedReceivedDate;

        // Midnight of the current local day is the boundary for the today test.
        val today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // Any time after today's midnight counts as today, including future times.
        fun isToday() = today.timeInMillis < currentTime.timeInMillis
        fun isSameYear() = currentTime.get(Calendar.YEAR) == today.get(Calendar.YEAR)

        // OTHER_DAY shows the weekday. Otherwise today shows the time, another year shows a
        // numeric date, and the same year shows an abbreviated month.
        val flags = when (bulkType) {
            ThreadListViewModel.BulkThreadTypes.OTHER_DAY -> DateUtils.FORMAT_SHOW_WEEKDAY
            else -> {

                if (isToday())
                    DateUtils.FORMAT_SHOW_TIME
                else if (!isSameYear())
                    DateUtils.FORMAT_NUMERIC_DATE
                else
                    DateUtils.FORMAT_ABBREV_MONTH
            }
        }

        // YESTERDAY ignores the computed flags and returns the fixed localized word.
        return if (bulkType == ThreadListViewModel.BulkThreadTypes.YESTERDAY)
            context.getString(R.string.yesterday)
        else
            DateUtils.formatDateTime(context, currentTime.timeInMillis, flags)
    }

    /**
     * A shallow copy: payload, labelIds, attachments, sender, the drawable and the person lists
     * are shared references, so changing them through one object is seen through the other.
     */
    override fun copy(): Message {

        val copy = Message(id, threadId, userId, historyId, labelIds, snippet, internalDate, payload).also {
            it.receivedDate = receivedDate
            it.imageUrl = imageUrl
            it.html = html
            it.repliesHtml = repliesHtml
            it.signatureHtml = signatureHtml
            it.htmlWithImages = htmlWithImages
            it.repliesHtmlWithImages = repliesHtmlWithImages
            it.signatureHtmlWithImages = signatureHtmlWithImages
            it.attachments = attachments
            it.showDetail = showDetail
            it.sender = sender
            it.inlineReceivers = inlineReceivers
            it.mIsInitialized = mIsInitialized
            it.isExpanded = isExpanded
            it.isScheduled = isScheduled
            it.isLastMessage = isLastMessage
            it.showUpperDivider = showUpperDivider

            it.computedSenderDrawable = computedSenderDrawable
            it.computedReceiver = computedReceiver
            it.computedFormattedReceivedDate = computedFormattedReceivedDate

            it.computedTo = computedTo
            it.computedCc = computedCc
            it.computedBcc = computedBcc
        }
        return copy
    }

    /**
     * Compares persisted fields and UI flags but not payload, internalDate, sender or the computed
     * fields, so messages differing only there are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Message) return false
        return id == other.id && threadId == other.threadId && userId == other.userId
            && historyId == other.historyId && labelIds == other.labelIds
            && snippet == other.snippet && receivedDate == other.receivedDate
            && imageUrl == other.imageUrl && html == other.html
            && repliesHtml == other.repliesHtml && signatureHtml == other.signatureHtml
            && htmlWithImages == other.htmlWithImages
            && repliesHtmlWithImages == other.repliesHtmlWithImages
            && signatureHtmlWithImages == other.signatureHtmlWithImages
            && attachments == other.attachments && showDetail == other.showDetail
            && inlineReceivers == other.inlineReceivers && mIsInitialized == other.mIsInitialized
            && isExpanded == other.isExpanded && isScheduled == other.isScheduled
            && isLastMessage == other.isLastMessage && showUpperDivider == other.showUpperDivider
    }

    /**
     * Sums the hashes of the same fields that equals compares, with null fields hashing to 0.
     * Because these fields are mutable, changing them after insertion into a hash-based collection
     * changes the hash.
     */
    override fun hashCode(): Int {
        return id.hashCode()
            .plus(threadId.hashCode())
            .plus(userId.hashCode())
            .plus(historyId)
            .plus(labelIds.hashCode())
            .plus(snippet.hashCode())
            .plus(receivedDate.hashCode())
            .plus(imageUrl.hashCode())
            .plus(html.hashCode())
            .plus(repliesHtml.hashCode())
            .plus(signatureHtml.hashCode())
            .plus(htmlWithImages.hashCode())
            .plus(repliesHtmlWithImages.hashCode())
            .plus(signatureHtmlWithImages.hashCode())
            .plus(attachments.hashCode())
            .plus(showDetail.hashCode())
            .plus(inlineReceivers.hashCode())
            .plus(mIsInitialized.hashCode())
            .plus(isExpanded.hashCode())
            .plus(isScheduled.hashCode())
            .plus(isLastMessage.hashCode())
            .plus(showUpperDivider.hashCode())
    }

    companion object {
        private const val TAG = "[Message]"

        /**
         * Runs the signature search on the Default dispatcher.
         */
        suspend fun findSignatureInHtml(html: String) = withContext(Dispatchers.Default) {
            return@withContext findSignatureInHtmlWork(html)
        }

        /**
         * Text nodes give their whole raw text, elements their outer HTML, and other node types
         * their toString form.
         */
        internal fun getTextOfNode(node: Node): String {
            return when (node) {
                is TextNode -> node.wholeText
                is Element -> node.outerHtml()
                else -> node.toString()
            }
        }

        /**
         * Parses with Locale.US so month abbreviations are read in English whatever the device
         * locale. The default pattern has no weekday, which is why callers strip everything up to
         * the last comma. Any parse failure is logged at debug level and gives null.
         */
        fun parseDateStringToLong(dateString: String, pattern: String = "dd MMM yyyy HH:mm:ss z"): Long? {
            return try {
                SimpleDateFormat(pattern, Locale.US).parse(dateString)?.time
            } catch (t: Throwable) {
                Logger.debug("$TAG [:parseDateStringToLong] Exception: ${t.localizedMessage}")
                null
            }
        }
    }
}
