/*
 * Runs awaitSentChangeThenDelay in a job on Dispatchers.Default and keeps that job in
 * updateSendStatus.
 */
package com.teltador.app.ui.activity.compose

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun ComposeActivity.launchSendStatusUpdate(scope: CoroutineScope) {
    // Waits for any previous job before replacing it.
    updateSendStatus?.join()
    updateSendStatus = scope.launch(Dispatchers.Default) {
        awaitSentChangeThenDelay()
    }
}
