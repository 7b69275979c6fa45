/*
 * Suspends until the canSentHaveChanged job finishes, then waits two more seconds.
 */
package com.teltador.app.ui.activity.compose

import kotlinx.coroutines.delay

suspend fun ComposeActivity.awaitSentChangeThenDelay() {
    canSentHaveChanged().join()
    delay(2000)
}
