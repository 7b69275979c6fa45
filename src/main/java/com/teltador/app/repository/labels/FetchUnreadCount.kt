package com.teltador.app.repository.labels

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.gapi.task.BatchRequest
import com.teltador.app.apis.model.label.Label
import com.google.gson.Gson

/**
 * Reads each Gmail label's counts in one batch of labels get. Hidden counters become 0, the
 * labels listed as thread counters show their thread total, the others their unread threads.
 * Custom labels have no Gmail counts; a failed batch leaves every count as it was.
 */
internal suspend fun fetchUnreadCountWork(labels: List<Label>) {
    val gmailLabels = labels.filter { !it.isCustomLabel }
    if (gmailLabels.isEmpty()) return
    val requests = gmailLabels.map {
        GapiRequest("GET", "{userId}/labels/${it.labelId}", null, mapOf("userId" to "me", "prettyPrint" to false))
    }
    val gapiInstance = Gapi.instance
    gapiInstance.signInJob?.join()
    if (gapiInstance.signInJob?.isCompleted != true || !gapiInstance.hasCredential()) return
    val labelInfos: List<Response.LabelInfo> = runCatching {
        BatchRequest(requests, gapiInstance).start()?.let { Gson().fromJson<List<Response.LabelInfo>>(it, LabelInfoListType.type) }
    }.getOrNull() ?: return

    gmailLabels.forEach { label ->
        val labelInfo = labelInfos.firstOrNull { it.id == label.labelId } ?: return@forEach
        label.unreadCount = when {
            LabelRepository.hideCounterForLabelId.contains(label.labelId) ||
                LabelRepository.hideCounterForLabelName.contains(label.name) -> 0
            LabelRepository.counterIsThreadsForLabelId.contains(label.labelId) ||
                LabelRepository.counterIsThreadsForLabelName.contains(label.name) -> labelInfo.threadsTotal
            else -> labelInfo.threadsUnread
        }
    }
}
