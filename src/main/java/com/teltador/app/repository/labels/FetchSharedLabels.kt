/*
 * Marks labels already held locally as shared labels or shared inboxes from the remote
 * shared-label list, changing the given Label objects in place without returning or saving
 * anything.
 */
package com.teltador.app.repository.labels

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.label.Label

internal suspend fun fetchSharedLabelsWork(entityLabelList: List<Label>) {
    val teltadorResponse = Teltador.call(
        Endpoints::getSharedLabels,
        Teltador.instance,
        *arrayOf("minimal"),
        awaitSignIn = true,
        retryLeft = 3
    )

    if (teltadorResponse != null) {
        val meliusUserId = Gapi.currentUserId()

        // Changes are applied only when the current user is known and the response is fully
        // populated with status 200; otherwise the list is left untouched.
        if (meliusUserId != null && teltadorResponse.allFieldAreNotNull() && teltadorResponse.meta.status == 200) {
            teltadorResponse.data.forEach { remoteLabel ->
                if (remoteLabel.allFieldAreNotNull() && remoteLabel.isActive) {
                    // Prefer the name the current user gave to the shared label
                    val labelToBeUpdated = remoteLabel.sharedWithUsers.firstOrNull {
                        it.email == meliusUserId
                    }?.userLabelName ?: remoteLabel.name

                    // Only the first local label with that name is updated, and unmatched names
                    // are skipped. For example, a shared label that the current user renamed
                    // "Team" updates the local label "Team".
                    entityLabelList.firstOrNull { it.name == labelToBeUpdated }?.apply {
                        // The two flags are always opposite, and type follows shareInbox: true
                        // gives SHARED_INBOX, false gives SHARED_LABELS.
                        isSharedLabel = !remoteLabel.shareInbox
                        isSharedInbox = remoteLabel.shareInbox
                        sharedLabelId = remoteLabel.sharedLabelId
                        type = if (isSharedInbox == true)
                            Label.LabelType.SHARED_INBOX.ordinal
                        else
                            Label.LabelType.SHARED_LABELS.ordinal
                    }
                }
            }
        }
    }
}
