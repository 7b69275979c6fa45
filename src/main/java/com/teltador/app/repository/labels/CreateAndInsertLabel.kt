/*
 * Creates a user label either by POSTing its name to the labels endpoint or, in offline mode, by
 * queueing the creation and building a placeholder payload. In both cases, a payload that has an
 * id and a name becomes a Label entity, which is inserted through the repository and returned.
 * Request and parse errors are caught by runCatching, so any failure yields null.
 */
package com.teltador.app.repository.labels

import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.gapi.GapiRequest
import com.teltador.app.apis.gapi.Request
import com.teltador.app.apis.gapi.Response
import com.teltador.app.apis.gapi.task.CallGoogleApi
import com.teltador.app.apis.model.label.Label
import com.teltador.app.helpers.queue.OfflineActionQueue
import com.teltador.app.helpers.queue.items.CreateLabelQueueItem
import com.teltador.app.ui.activity.BaseActivity
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LabelRepository.createAndInsertLabel(
    gapiInstance: Gapi,
    labelName: String,
    canBeEnqueued: Boolean
): Label? {
    val labelType = "user"

    val labelPayload: Response.Label? = if (BaseActivity.isOfflineMode()) {
        // Offline: queue the creation and return a placeholder payload
        if (canBeEnqueued) {
            OfflineActionQueue.enqueue(CreateLabelQueueItem(labelName))
            Response.Label(CreateLabelQueueItem.buildDefaultLabelId(labelName), labelName, labelType, null)
        } else {
            // When queueing is not allowed, offline creation returns null and nothing is inserted.
            null
        }
    } else {
        val gapiRequest = GapiRequest(
            "POST",
            "{userId}/labels",
            Request.CreateLabelBody(labelName),
            mapOf("userId" to "me", "prettyPrint" to false)
        )

        withContext(Dispatchers.Default) {
            // A null sign-in job skips this wait but also fails the isCompleted check, so no
            // request is sent.
            gapiInstance.signInJob?.join()
            if (gapiInstance.signInJob?.isCompleted == true && gapiInstance.hasCredential()) {
                runCatching {
                    CallGoogleApi(gapiRequest, gapiInstance).executeRequest()
                }.getOrNull()?.let {
                    runCatching {
                        Gson().fromJson(it, Response.Label::class.java)
                    }.getOrNull()
                }
            } else {
                null
            }
        }
    }

    if (labelPayload?.id != null && labelPayload.name != null) {
        // A response with no type falls back to "user".
        labelPayload.type = labelPayload.type ?: labelType
        val userId = gapiInstance.userId
        val labelEntity = Label.buildFromPayload(labelPayload, userId)
        return if (labelEntity != null) {
            insert(labelEntity)
            labelEntity
        } else {
            null
        }
    } else {
        return null
    }
}
