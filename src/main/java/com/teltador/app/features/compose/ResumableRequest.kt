/*
 * Builds a resumable Gmail upload from a stored request. The constructor parses the request body,
 * keeps the decoded raw message as bytes and serializes everything else as JSON metadata. Calling
 * buildGapiRequest without an upload ID produces the initiating request, which carries that
 * metadata and declares the upload content type. Calls with an upload ID produce PUT requests that
 * carry either the whole message or, when draftToChunk is present, the chunk loaded at the given
 * offset plus a Content-Range header. It returns null when the request, the Gapi instance or the
 * body is missing.
 */
package com.teltador.app.features.compose

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.utils.GoogleApiRequest
import com.teltador.app.helpers.Helper
import com.google.gson.Gson

import kotlin.math.max
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class ResumableRequest(
    @Transient
    private val gapiInstance: Gapi? = null,
    @Transient
    val gapiRequest: GapiRequest? = null
) {

    val useChunks = gapiRequest?.draftToChunk != null
    private var mBody: ByteArray? = null
    private var mMetaData: String? = null

    init {
        // The raw message is kept as bytes; the remaining JSON (without raw) becomes the upload metadata
        mBody = gapiRequest?.let { request ->
            Gson().fromJson(request.bodyStr, ResumableBody::class.java)
        }?.let { resumableBody ->
            val rawText = Helper.decodeBase64urlToString(resumableBody.message?.raw ?: "")
            // Clearing raw before serializing keeps the message text out of the metadata JSON.
            resumableBody.message?.raw = null
            mMetaData = Gson().toJson(resumableBody)
            rawText.toByteArray()
        }
    }

    suspend fun buildGapiRequest(uploadId: String? = null, offset: Int = 0): GoogleApiRequest<Any>? {
        return withContext(Dispatchers.Default) {
            val hasUploadId = uploadId != null
            // Chunks are loaded only once an upload ID exists. On the initiating call, the whole
            // body only takes part in the null check, since the metadata is what gets sent.
            val body = if (useChunks && hasUploadId) getChunkedBody(offset) else mBody
            // The total size prefers the chunker's reported size, then the full body length, then
            // 0.
            val realDraftSize = gapiRequest?.draftToChunk?.realDraftSize ?: mBody?.size ?: 0

            if (gapiRequest != null && gapiInstance != null && body != null) {
                return@withContext GoogleApiRequest(
                    service = gapiInstance.buildGmailService(true),
                    method = if (hasUploadId) "PUT" else gapiRequest.requestMethod,
                    url = gapiRequest.requestUrl,
                    content = null,
                    responseClass = Any::class.java,
                    parameters = gapiRequest.urlParams.toMutableMap().apply {
                        this["uploadType"] = "resumable"
                        uploadId?.let {
                            this["upload_id"] = it
                        }
                    },
                    // Sent as bytes: the metadata's JSON, or the body, whose chunk may end inside a
                    // character.
                    contentBytes = if (hasUploadId) body else mMetaData?.toByteArray(Charsets.UTF_8)
                ).apply {
                    requestHeaders = requestHeaders.apply {
                        // Only the initiating request names the content type. Chunked PUTs add a
                        // range, and whole-body PUTs add neither header.
                        if (!hasUploadId) {
                            set("X-Upload-Content-Type", "message/rfc822")
                        } else if (useChunks) {
                            set(
                                "Content-Range",
                                Companion.buildContentRangeValue(offset, body.size, realDraftSize)
                            )
                        }
                    }
                }
            } else {
                null
            }
        }
    }

    private suspend fun getChunkedBody(offset: Int): ByteArray? = withContext(Dispatchers.Default) {
        gapiRequest?.draftToChunk?.loadChunkAtRange(offset)
    }

    companion object {
        private const val TAG = "[ResumableRequest]"
        const val CHUNK_LENGTH = 1024 * 1024

        /**
         * Clamps the start to at least 0 and the end to at least the start. For example, (0,
         * 1048576, 3000000) gives "bytes 0-1048575/3000000", while a total of 0 with an end of 99
         * reports the total as 100.
         */
        fun buildContentRangeValue(firstIndex: Int, length: Int, totalSize: Int): String {
            val start = max(firstIndex, 0)
            val end = max(max(start + length - 1, 0), start)
            return "bytes $start-$end/${if (totalSize > end || end == 0) totalSize else end + 1}"
        }

        private data class ResumableBody(
            val id: String?,
            val message: ResumableMessageBody?
        )

        private data class ResumableMessageBody(
            var raw: String?,
            val threadId: String?
        )
    }
}
