/*
 * Fetches assignment data for a batch of threads from the server and stores the usable entries
 * locally. The empty-list, feature and settings checks run first, and any that fails returns
 * before the network call. The response is then checked, filtered to shared threads with complete
 * assignees and inserted in one batch.
 */
package com.teltador.app.repository

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.sharing.ThreadAssignment

suspend fun ThreadAssignmentRepository.fetchThreadsDataBody(threadIds: List<String>, settings: Settings?) {
    if (threadIds.isEmpty()) return
    // If the plan does not enable the ASSIGNMENT feature, the method returns without fetching.
    if (!Plan.featureEnable(Plan.FeatureName.ASSIGNMENT)) return
    // Without settings the fetch still happens; with settings the assign e-mail option must be enabled
    if (settings != null && settings.firebaseSettings.assignEmail?.enabled?.value != true) return
    val response = Teltador.call(
        Endpoints::fetchThreadsAssignData,
        Teltador.instance,
        *arrayOf(Request.ThreadsDataBody(threadIds)),
        awaitSignIn = true,
        retryLeft = 3
    )

    // The whole response is discarded unless all its fields are set and meta.status is 200.
    response?.takeIf {
        it.allFieldAreNotNull() && it.meta.status == 200
    }?.data?.mapNotNull {
        // Entries that are not shared or have an incomplete assignee are dropped. For example,
        // with three threads where one is unshared, at most two assignments are inserted.
        if (it.allFieldAreNotNull() && it.shared && it.assignee.allFieldAreNotNull()) {
            ThreadAssignment.buildFromPayload(it)?.apply {
                // An assignee that fails isValid is cleared to null, but the assignment itself is
                // still stored.
                assignee = if (assignee?.isValid() == false) null else assignee
            }
        } else {
            null
        }
    }.takeIf {
        // insertAll runs only when at least one assignment remains.
        it?.isNotEmpty() == true
    }?.let { threadAssignments ->
        insertAll(threadAssignments)
    }
}
