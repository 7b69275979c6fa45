/*
 * Applies a label change to threads locally first, then either sends it to the remote API or
 * queues it for later. The local change goes through MessageRepository before any network step, so
 * the stored state changes even when the remote call is skipped or fails. When online, one POST is
 * built per thread. A single thread goes through CallGoogleApi and several go through
 * BatchRequest, both after waiting for the sign-in job. When offline, a ModifyLabelQueueItem with
 * the thread ids and the filtered label lists is enqueued only if canBeEnqueued is true.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Request
import com.teltador.app.apis.gapi.task.BatchRequest
import com.teltador.app.apis.gapi.task.CallGoogleApi
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.ModifyLabelQueueItem
import com.teltador.app.ui.activity.BaseActivity
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ThreadRepository.modifyLabelIds(
    threads: List<Thread>,
    addLabelIds: List<String>,
    removeLabelIds: List<String>,
    gapiInstance: Gapi,
    canBeEnqueued: Boolean
) {
    // An empty list does nothing: no local change, no request and no queue item.
    if (threads.isEmpty()) return
    // Handle local modification
    MessageRepository.getInstance().modifyLabelIds(threads, addLabelIds, removeLabelIds)
    // Drop empty label ids and those the app may not modify remotely
    val filterAddLabelIds = addLabelIds.filter { it.isNotEmpty() && !ThreadRepository.unauthorizedLabelIds.contains(it) }.distinct()
    // Same filtering as for additions. distinct drops repeats, so ["X", "", "X"] becomes ["X"]
    // when X is allowed. The offline queue item reuses these filtered lists.
    val filterRemoveLabelIds = removeLabelIds.filter { it.isNotEmpty() && !ThreadRepository.unauthorizedLabelIds.contains(it) }.distinct()
    if (!BaseActivity.isOfflineMode) {
        // Handle modify remote label
        val requests = threads.map { thread ->
            val id = thread.id
            // Each thread gets its own request with the same filtered label lists, and its id
            // appears both in the path and in the parameters.
            GapiRequest(
                "POST",
                "{userId}/threads/$id/modify",
                Request.ModifyThreadLabelIdsBody(filterAddLabelIds, filterRemoveLabelIds),
                mapOf(
                    "id" to id,
                    "userId" to "me",
                    "prettyPrint" to false
                )
            )
        }
        // A single thread is sent as a plain call instead of a batch.
        if (requests.size == 1) {
            withContext(Dispatchers.Default) {
                // Wait for sign-in and only call the API once signed in with a credential
                gapiInstance.signInJob?.join()
                // A null signInJob fails this check too, so nothing is sent unless a sign-in job
                // exists.
                if (gapiInstance.signInJob?.isCompleted != true || !gapiInstance.hasCredential()) return@withContext null
                try {
                    val response = CallGoogleApi(requests.first(), gapiInstance).executeRequest()
                    Gson().fromJson(response, Any::class.java)
                } catch (e: Throwable) {
                    // Any failure of the call or of the parsing is swallowed and gives null.
                    null
                }
            }
        } else {
            withContext(Dispatchers.Default) {
                // Wait for sign-in and only call the API once signed in with a credential
                gapiInstance.signInJob?.join()
                if (gapiInstance.signInJob?.isCompleted != true || !gapiInstance.hasCredential()) return@withContext null
                try {
                    val response = BatchRequest(requests, gapiInstance).start()
                    // A null batch response gives null instead of being parsed.
                    response?.let { Gson().fromJson<Any?>(it, BatchResultType().type) }
                } catch (e: Throwable) {
                    null
                }
            }
        }
    } else if (canBeEnqueued) {
        // Add to offline mode queue list
        OfflineActionQueue.enqueue(
            ModifyLabelQueueItem(
                threads.map { thread -> thread.id },
                filterAddLabelIds,
                filterRemoveLabelIds
            )
        )
    }
}
