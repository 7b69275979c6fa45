/*
 * Builds one GET per thread id that asks for metadata format with a chosen set of headers and a
 * trimmed field list. All the requests run as a single batch.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.model.thread.Thread.ThreadFormat

/**
 * The result is never null, because a null batch result becomes an empty list.
 */
suspend fun fetchFullThreadsForList(
    threadIds: List<String>
) = fetchBatch(
    threadIds.map { threadId ->
        GapiRequest(
            "GET",
            "{userId}/threads/$threadId",
            null,
            mapOf(
                "userId" to "me",
                "format" to ThreadFormat.METADATA.format,
                "metadataHeaders" to arrayListOf(
                    "Subject",
                    "From",
                    "Received",
                    "Message-Id",
                    "Date",
                    "Content-Type"
                ),
                "fields" to "id, historyId, messages(id, threadId, labelIds, snippet, internalDate, payload(headers))",
                "prettyPrint" to false
            )
        )
    }
) ?: emptyList()
