/*
 * Models one email attachment and moves its bytes between the mail repository, local files,
 * content URIs and outgoing MIME parts. Data can come three ways: fetched as base64 from
 * ThreadRepository, read from a content URI, or streamed and decoded into a download file that
 * FileProvider then exposes. For sending, prepareAttachmentForChunking must run first; it builds
 * the part headers and the total part size that loadNextBytes and getBytesOfRange then serve piece
 * by piece, encoding file bytes to base64 on demand. The companion converts between raw and base64
 * lengths, and uri and uriString keep each other in step.
 */
package com.teltador.app.apis.model.thread.message

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Base64OutputStream

import androidx.core.content.FileProvider

import com.teltador.app.R
import com.teltador.app.apis.model.compose.Draft
import com.teltador.app.apis.model.thread.Header
import com.teltador.app.features.compose.DraftHeader
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.thread.ThreadRepository

import com.google.api.client.util.ByteStreams

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Equality and hashing use name, mimeType, messageId and attachmentId only, so two instances with
 * different data or uri can still be equal.
 */
class Attachment(val name: String, val mimeType: String) {

    var messageId: String? = null
    var attachmentId: String? = null
        set(value) {
            field = value
        }

    /**
     * Setting size also recomputes base64Size, so base64Size is stale only if it is assigned
     * directly afterwards.
     */
    var size: Int = 0 // In bytes
        set(value) {
            base64Size = base64SizeFromBytesSize(value)
            field = value
        }
    /**
     * Rounded up to a whole number of 4-character groups, e.g. 10 bytes give 16.
     */
    var base64Size: Int = 0 // Length of the base64 encoded data
    var contentId: String? = null
    var isInlineAttachment: Boolean = false

    @Transient
    var data: String? = null // Already Base64 encoded
    var isLoading = false // propiedad para el manejo de la descarga de los attachments

    @Transient
    var rfc822MessageRawWithoutData: ByteArray? = null // Attachment headers that precede its base64 data
    @Transient
    var realAttachmentSize : Int? = null

    /**
     * The uri and uriString setters update each other; each compares before assigning, so the
     * mutual calls stop after one round instead of recursing.
     */
    var uriString: String? = null
        set(value) {
            field = value
            if (uri?.toString() != value) {
                uri = Uri.parse(uriString)
            }
        }
    @Transient
    var uri: Uri? = null
        set(value) {
            // Assigning null leaves uriString unchanged, so a later fillData or createUriIfNull
            // can re-parse the old string.
            field = value
            if (uri != null && uri.toString() != uriString) {
                uriString = uri.toString()
            }
        }

    /**
     * Strips angle brackets from a Content-ID, e.g. "<img1@x>" becomes "img1@x".
     */
    val formattedContentId: String?
        get() {
            return contentId?.replace("[<>\\u003c\\u003e]".toRegex(), "")
        }

    /**
     * Compares the encoded length, not the raw size, against MAX_SIZE_FOR_INLINE.
     */
    fun canBeInsertedInHtml(): Boolean {
        return base64Size < MAX_SIZE_FOR_INLINE
    }

    /**
     * Returns the part as an ordered list: boundary line, Content-Type, Content-Disposition,
     * Content-Transfer-Encoding and, when withData is true, the base64 body. Headers with a null
     * type carry raw text. With withData false nothing is fetched, which
     * prepareAttachmentForChunking relies on to size the headers alone.
     */
    suspend fun buildRaw(boundary: String, withData: Boolean = true): List<DraftHeader> =
        withContext(Dispatchers.Default) {
            if (withData) {
                // Called without a context, so only the repository fetch path can fill data here;
                // a uri-backed attachment keeps whatever data it already had.
                fillData()
            }

            val headers = ArrayList<DraftHeader>()

            val boundaryLine = "\r\n$boundary"
            headers.add(DraftHeader(null, boundaryLine))

            val contentTypeVal = "$mimeType; name=\"$name\""
            headers.add(DraftHeader(Header.Type.CONTENT_TYPE, contentTypeVal))

            val contentDispositionVal = "attachment; filename=\"$name\""
            headers.add(DraftHeader(Header.Type.CONTENT_DISPOSITION, contentDispositionVal))

            headers.add(DraftHeader(Header.Type.CONTENT_TRANSFER_ENCODING, "base64"))

            if (withData) {
                // Al necesitar comunicarse solamente el binario, este header no requiere newline previo al prefix "\n".
                headers.add(DraftHeader(null, "\r\n$data"))
            }
            return@withContext headers
        }

    /**
     *  Opens the attachment with an external viewer, creating its file uri first if needed.
     *  INFO: Shows snackbar when no app can open the attachment
     */
    suspend fun open(context: Context, snackbarManager: SnackbarManager?) : Any? =
        withContext(Dispatchers.Default)
        {
            // Returns the started intent on success, null when no uri could be made or no snackbar
            // manager was given for a missing app or file, and Unit for every other handled
            // failure.
            try {
                createUriIfNull(context)
                // Cleared once the file uri exists, before the viewer is launched.
                isLoading = false

                val u = uri ?: return@withContext null
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(u, mimeType)
                // The read grant lets the external app open the FileProvider uri made by
                // createUri.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(intent)
                return@withContext intent
            }
            catch (e : Throwable) {
                if (e is ActivityNotFoundException || e is FileNotFoundException) {
                    if (snackbarManager == null) {
                        return@withContext null
                    }
                    snackbarManager.show(R.string.cant_open_attachment)
                }
                else if (e is NullPointerException) {
                    Logger.warn(TAG, "[:open] Exception: ${e.localizedMessage}", e)
                }
                else {
                    Logger.error(TAG, "[:open] Exception: ${e.localizedMessage}", e)
                }
                return@withContext Unit
            }
        }

    // Retrieves data, beware of OutOfMemoryError
    suspend fun fillData(context: Context? = null): Unit = withContext(Dispatchers.Default) {
        // Fetches from the repository only when there is neither data nor any uri; otherwise the
        // uri is reread, and only when a context is given, replacing any existing data.
        when {
            data == null && uri == null && uriString == null -> {
                fetchData()
            }
            else -> {
                // This allows using this class as a pure model
                uriString?.let {
                    uri = Uri.parse(it)
                }
                uri?.let { uri ->
                    if (context != null) {
                        data = Helper.convertUriToBase64(uri, context)
                    }
                }
            }
        }
    }

    private suspend fun fetchData(): Unit = withContext(Dispatchers.Default) {
        if (messageId != null && attachmentId != null) {
            val attachment = ThreadRepository.instance.fetchAttachmentData(messageId!!, attachmentId!!)
            // Maps the URL-safe base64 alphabet to the standard one so data can be used with the
            // standard decoder and in MIME bodies.
            val rawData: String? = attachment?.data?.replace("-", "+")?.replace("_", "/")
            data = rawData
        }
    }

    /**
     * Sets uri from uriString, or otherwise writes the attachment to the downloads directory
     * and points uri at the written file.
     */
    suspend fun createUriIfNull(context: Context): Unit = withContext(Dispatchers.Default) {
        // Does nothing when uri is already set, so a file is written at most once per instance
        // unless uri is cleared.
        if (uri == null) {
            if (uriString != null) {
                uri = Uri.parse(uriString)
            } else {
                createUri(context)
            }
        }
    }

    /**
     * Writes the decoded attachment to a file, either streamed from the repository or decoded from
     * data already in memory, then points uri at it through FileProvider. If streaming fails, the
     * partial file is deleted and uri stays null.
     */
    private suspend fun createUri(context: Context): Unit = withContext(Dispatchers.Default) {
        // From Android Q the app-specific downloads folder is used, which needs no storage
        // permission; older versions write to the shared public downloads folder.
        val downloadDir: File? = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        } else {
            @Suppress("DEPRECATION")
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        }
        // Throws FileNotFoundException for names that escape the folder, which open reports as an
        // unopenable attachment.
        val file = resolveDownloadFile(downloadDir, name)
        var downloadFailed = false
        FileOutputStream(file).use<FileOutputStream, Unit> { output ->

            when {
                data == null -> {
                    if (messageId != null && attachmentId != null) {
                        ThreadRepository.instance.fetchAttachmentData(messageId!!, attachmentId!!) { inputStream ->
                            try {
                                inputStream.use { inputStream ->
                                    // Skip the 9-byte prefix before the base64 data
                                    com.google.common.io.ByteStreams.skipFully(inputStream, 9)
                                    // Limiting to base64Size stops reading at the end of the
                                    // encoded body, whatever follows it in the response.
                                    ByteStreams.limit(inputStream, base64Size.toLong()).use { limitedInputStream ->
                                        BufferedInputStream(limitedInputStream, 65536).use { bufferedInputStream ->
                                            var read: Int
                                            // Each 65536-byte block is a multiple of 4 characters,
                                            // so it decodes alone without carrying bytes over to
                                            // the next block. The loop ends on the first short
                                            // read, which is taken as end of stream.
                                            do {
                                                val inputBuffer = ByteArray(65536)
                                                read = ByteStreams.read(bufferedInputStream, inputBuffer, 0, inputBuffer.size)
                                                if (read > 0) {
                                                    val writeBuffer = Base64.decode(inputBuffer, 0, read, Base64.URL_SAFE or Base64.NO_WRAP)
                                                    output.write(writeBuffer, 0, writeBuffer.size)
                                                }
                                            } while (read == inputBuffer.size)
                                        }
                                    }
                                }
                            } catch (ex: Throwable) {
                                // Only set inside the callback; it is checked after the output
                                // stream closes so the partial file can be deleted.
                                downloadFailed = true
                                if (ex is IOException) {
                                    Logger.warn(TAG, "[:createUriIfNull] Attachment: $name Exception: ${ex.localizedMessage}", ex)
                                } else {
                                    Logger.error(TAG, "[:createUriIfNull] Attachment: $name Exception: ${ex.localizedMessage}", ex)
                                }
                            }
                        }
                    }
                }
                else -> {
                    withContext(Dispatchers.IO) {
                        data?.let {
                            // Decodes with the standard alphabet, matching what fetchData and
                            // Helper.convertUriToBase64 leave in data.
                            val writeBuffer = Base64.decode(it, Base64.NO_WRAP or Base64.NO_PADDING)
                            output.write(writeBuffer)
                            output.close()
                        }
                    }
                }
            }
        }
        if (downloadFailed) {
            file.delete()
            return@withContext
        }
        // The authority must match the FileProvider declared for the app package with the
        // ".fileprovider" suffix, or getUriForFile throws.
        uri = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".fileprovider", file)

        // Large attachments drop their in-memory base64 once the file exists, using the same
        // 1048576 threshold below which fromUri loads data.
        if (base64Size >= 1048576) {
            data = null
        }
    }

    /**
     * Rejects names such as "../x" whose canonical path leaves downloadDir. Appending the
     * separator also rejects sibling folders that merely share the prefix. With a null folder the
     * check runs against the current directory.
     */
    @Throws(IOException::class)
    private fun resolveDownloadFile(downloadDir: File?, fileName: String): File {
        val file = File(downloadDir, fileName)
        val basePath = (downloadDir ?: File("")).canonicalPath
        if (!file.canonicalPath.startsWith(basePath + File.separator)) {
            throw FileNotFoundException("Invalid attachment file name: $fileName")
        }
        return file
    }

    // This step is advised to avoid an OutOfMemoryError
    suspend fun prepareAttachmentForChunking(boundary: String): Unit = withContext(Dispatchers.Default) {
        // Reset processAttachment resume fields
        rfc822MessageRawWithoutData = null
        // Both fields are cleared first so computeRealAttachmentSize recomputes instead of keeping
        // a previous value.
        realAttachmentSize = null

        val lineBreak: ByteArray = Draft.lineBreak
        val headerRaw = DraftHeader.arrayToString(buildRaw(boundary, false)).toByteArray()
        // Headers start after one line break; the body separation is added later in loadNextBytes.
        rfc822MessageRawWithoutData = lineBreak + headerRaw

        // Size of the headers, the trailing line breaks and the base64 data
        computeRealAttachmentSize()
    }

    /**
     * Total bytes loadNextBytes can return: headers, two line breaks and the full base64 body.
     * Returns without change if prepareAttachmentForChunking has not run or the size is already
     * known.
     */
    private suspend fun computeRealAttachmentSize(): Unit = withContext(Dispatchers.Default) {
        if (rfc822MessageRawWithoutData != null && realAttachmentSize == null) {
            val headBytes = rfc822MessageRawWithoutData?.size ?: 0
            // The two line breaks are the two Draft.lineBreak appended in loadNextBytes, so both
            // sides must change together. Computed once until prepareAttachmentForChunking clears
            // it.
            realAttachmentSize = headBytes + Draft.lineBreakSize + Draft.lineBreakSize + base64Size
        }
    }

    /**
     * Loads the bytes that should be uploaded on the next chunk: first the headers held in
     * rfc822MessageRawWithoutData followed by two line breaks, then the attachment's base64 data,
     * read on demand from its uri InputStream.
     */
    suspend fun loadNextBytes(
            context: Context?,
            offset: Int,
            size: Int
    ): ByteArray = withContext(Dispatchers.Default) {
        // Flows between rfc822MessageRawWithoutData and real attachment data
        val rangeEnd = offset + size
        // The offset counts across headers and body together. If offset starts inside the headers
        // but the range runs past them, the header tail is copied and the rest comes from the
        // body.
        var dataToUpload = byteArrayOf()
        val raw = rfc822MessageRawWithoutData ?: byteArrayOf()
        // Must match the two lineBreakSize terms in computeRealAttachmentSize, or chunk offsets
        // and the declared size drift apart.
        val rfc822MessageRaw = raw + Draft.lineBreak + Draft.lineBreak
        val rfc822MessageRawSize = rfc822MessageRaw.size

        // Reads boundary and headers
        if (offset < rfc822MessageRawSize) {

            // All required bytes are boundaries or headers
            if (rangeEnd <= rfc822MessageRawSize) {
                return@withContext rfc822MessageRaw.copyOfRange(offset, rangeEnd)

            }
            // Required bytes are split between boundaries and attachment bytes
            else {
                val bytesLoaded = rfc822MessageRaw.copyOfRange(offset, rfc822MessageRawSize)
                dataToUpload += bytesLoaded
            }
        }
        // Negative when the range began inside the headers, e.g. offset 100 with a 120-byte header
        // block gives -20. getBytesOfRange then reads from the start of the file, because
        // base64SizeToBytesSize returns 0 and the relative offset is skipped for non-positive
        // offsets.
        val attachmentBase64StartOffset = offset - rfc822MessageRawSize
        // With 20 header bytes already taken for a 50-byte request, 30 base64 characters are read
        // from the body.
        val sizeToRead = size - dataToUpload.size
        val loadedAttachment = getBytesOfRange(context, attachmentBase64StartOffset, sizeToRead)
        dataToUpload += loadedAttachment
        return@withContext dataToUpload
    }

    /**
     * Maps a base64 range back to raw file bytes, encodes them and trims to the exact characters
     * requested. For offsetB64 10 and sizeB64 8: skip 6 bytes (rounded down to whole groups), read
     * up to 6 + 3 = 9 bytes, encode to 12 characters starting at character 8, then drop 10 % 4 = 2
     * and keep 8. Errors are logged and give an empty array.
     */
    suspend fun getBytesOfRange(context: Context?, offsetB64: Int, sizeB64: Int): ByteArray =
        withContext(Dispatchers.IO) {
            var dataRead: ByteArray = byteArrayOf()
            var relativeOffsetB64 = 0

            val offsetBytes = base64SizeToBytesSize(offsetB64, roundUp = false)
            val sizeBytes = base64SizeToBytesSize(sizeB64)

            try {
                // The extra bytes cover the trim at the start caused by rounding the offset down,
                // so the encoded result still holds sizeB64 characters after it.
                val fetchMarginToEncode = 3
                val neededSize = sizeBytes + fetchMarginToEncode
                getFileInputStream(context)?.use { inputStream ->
                    val rawInputBytesArray = ByteArray(neededSize)
                    com.google.common.io.ByteStreams.skipFully(inputStream, offsetBytes.toLong())
                    // Reads until neededSize or end of stream, so a short result means the file
                    // ended.
                    val sizeRead = ByteStreams.read(inputStream, rawInputBytesArray, 0, neededSize)
                    if (sizeRead > 0) {
                        dataRead = bytesToBase64Bytes(rawInputBytesArray.copyOfRange(0, sizeRead))
                    }
                }
            } catch (ex: Throwable) {
                Logger.error(TAG, "[:getBytesAtRange] Size Base64: $sizeB64, Exception: $ex", ex)
            }
            if (dataRead.isNotEmpty()) {
                if (offsetB64 > 0) {
                    relativeOffsetB64 = offsetB64 % 4
                }
                // Near the end of the file fewer than sizeB64 characters remain, and everything
                // after the relative offset is returned.
                dataRead = when {
                    // Trim to the requested base64 range
                    dataRead.size - relativeOffsetB64 > sizeB64 ->
                        dataRead.copyOfRange(relativeOffsetB64, sizeB64 + relativeOffsetB64)
                    else -> dataRead.copyOfRange(relativeOffsetB64, dataRead.size)
                }
            }
            return@withContext dataRead
        }

    /**
     * Returns null when context or uri is missing, or when a virtual file offers no stream type or
     * descriptor.
     */
    @Throws(IOException::class)
    fun getFileInputStream(context: Context?): InputStream? {
        var inputStream: InputStream? = null

        if (context != null && uri != null) {
            val u = uri!!
            val contentResolver = context.contentResolver
            try {
                // Only works for uris granted with persistable permission; for others the
                // SecurityException is ignored and the stream is opened with current access.
                contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (ignored: SecurityException) {
            }
            // Virtual files have no direct bytes, so the first stream type the provider offers is
            // opened instead.
            if (Helper.isVirtualFile(u, context)) {
                contentResolver.getStreamTypes(u, "*/*")?.let { streamTypes ->
                    streamTypes.firstOrNull()?.let { mimeType ->
                        contentResolver.openTypedAssetFileDescriptor(u, mimeType, null)?.let { asset ->
                            inputStream = asset.createInputStream()
                        }
                    }
                }
            } else {
                inputStream = contentResolver.openInputStream(u)
            }
        }
        return inputStream
    }

    /**
     * Encodes with NO_WRAP so no line breaks enter the output; closing the Base64OutputStream
     * before reading the buffer flushes the final group and its padding.
     */
    @Throws(IOException::class)
    fun bytesToBase64Bytes(bytes: ByteArray): ByteArray {
        ByteArrayOutputStream().use { outputStream ->
            Base64OutputStream(outputStream, Base64.NO_WRAP).use { base64OutputStream ->
                base64OutputStream.write(bytes)
            }
            return outputStream.toByteArray()
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is Attachment) {
            // Equality compares name, mimeType, messageId and attachmentId.
            other.name == name && other.mimeType == mimeType &&
                    other.messageId == messageId && other.attachmentId == attachmentId
        } else {
            false
        }
    }

    /**
     * Sums the same fields equals compares, so equal attachments get equal hashes.
     */
    override fun hashCode(): Int {
        var hashCode = name.hashCode() + mimeType.hashCode()
        messageId?.let {
            hashCode += it.hashCode()
        }
        attachmentId?.let {
            hashCode += it.hashCode()
        }
        return hashCode
    }

    companion object {

        private const val MAX_SIZE_FOR_INLINE = 3145728  // In Bytes
        private const val TAG = "[Attachment]"

        /**
         * Builds an attachment from the name, mime type and size found through the uri's cursor.
         * Small files also get their base64 data loaded.
         */
        suspend fun fromUri(uri: Uri, context: Context): Attachment? = withContext(Dispatchers.IO)
        {
            // Gives null when the type is unknown, no display name is found or any call throws.
            return@withContext try {
                context.contentResolver.getType(uri)?.let { cMimeType ->
                    var cName: String? = null
                    var cSize = 0
                    context.contentResolver.query(uri, null, null, null, null, null)
                            .use { cursor ->
                                if (cursor != null && cursor.moveToFirst()) {
                                    val nameIndex: Int = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                                    val sizeIndex: Int = cursor.getColumnIndex(OpenableColumns.SIZE)
                                    cName = if (cursor.isNull(nameIndex)) {
                                        null
                                    } else {
                                        cursor.getString(nameIndex)
                                    }
                                    // A missing size becomes 0, and -1 also gives a base64Size of
                                    // 0, so such files still have their data loaded below.
                                    cSize = if (cursor.isNull(sizeIndex)) {
                                        0
                                    } else {
                                        // Could return -1 when unavailable
                                        cursor.getInt(sizeIndex)
                                    }
                                }
                            }
                    cName?.let { name ->
                        val resultAtt = Attachment(name, cMimeType)
                        resultAtt.size = cSize
                        // Setting uri also sets uriString through the setter, so the attachment
                        // can be serialized and its uri rebuilt later.
                        resultAtt.uri = uri
                        if (resultAtt.base64Size < 1048576) { // Allows using this class as a Model
                            resultAtt.data = Helper.convertUriToBase64(uri, context)
                        }
                        resultAtt
                    }
                }
            } catch (ex: Throwable) {
                Logger.error(TAG, "[:fromUri] Exception: ${ex.localizedMessage}", ex)
                null
            }
        }

        fun base64SizeFromBytesSize(bytesSize: Int): Int {
            if (bytesSize <= 0) {
                return 0
            }
            // Example: 10 bytes gives 40 / 3 = 13, plus 3 is 16, rounded down to a multiple of 4
            // is 16. 11 and 12 bytes also give 16, and 13 gives 20.
            val doable4SizeOfBase64 = (bytesSize * 4 / 3 + 3) / 4 * 4 // Normalizes lengths like 12, 16, 20, 24
            return doable4SizeOfBase64
        }

        /**
         * Example for 10 characters: rounding up gives 12 characters, which is 9 bytes; rounding
         * down gives 8 characters, which is 6 bytes. getBytesOfRange rounds offsets down and sizes
         * up.
         */
        fun base64SizeToBytesSize(base64Size: Int, roundUp: Boolean = true): Int {
            if (base64Size <= 0) {
                return 0
            }
            val bytesSize = if (roundUp) {
                // Rounds up to whole base64 groups
                ((base64Size + 3) / 4 * 4) * 3 / 4
            } else {
                // Rounds down to whole base64 groups
                ((base64Size / 4) * 4) * 3 / 4
            }
            return bytesSize
        }
    }
}
