/*
 * A singleton repository that sends compose-related requests through Teltador.call. Each suspend
 * method switches to Dispatchers.Default and hands one request body to an Endpoints function
 * reference, passing awaitSignIn = true and retryLeft = 3. createFollowUp builds its own snooze
 * body from a thread id and a millisecond timestamp. The other methods take a ready-made body.
 */
package com.teltador.app.repository.compose

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The private constructor leaves the companion's instance as the only way to get a repository.
 */
class ComposeRepository private constructor() {

    /**
     * The teltador parameter defaults to the shared Teltador.instance, so callers pass one only to
     * use a different client.
     */
    suspend fun createSchedule(
        body: Request.CreateScheduleBody,
        teltador: Teltador = Teltador.instance
    ) = withContext(Dispatchers.Default) {
        // Spreading a one-element array passes the body as the single vararg argument of the
        // endpoint call.
        return@withContext Teltador.call(Endpoints::createSchedule, teltador, *arrayOf(body), awaitSignIn = true, retryLeft = 3)
    }

    /**
     * messageId and draftId may be null and are copied into the body unchanged.
     */
    suspend fun createFollowUp(
        threadId: String,
        messageId: String?,
        draftId: String?,
        timestamp: Long,
        ifNoReply: Boolean,
        teltador: Teltador = Teltador.instance)
    = withContext(Dispatchers.Default) {
        // Both values go out in seconds. The timer comes from the millisecond timestamp by
        // integer division, so 90500 becomes 90. The created date is the current time at call
        // time, not the follow-up time.
        @Suppress("DrawAllocation")
        val createBody = Request.CreateSnoozeBody(
            threadId = listOf(threadId),
            action = "followup",
            timer = Request.SnoozeTimer(timestamp / 1000),
            created = Calendar.getInstance().timeInMillis / 1000,
            ifnoreply = ifNoReply,
            messageId = messageId,
            draftId = draftId
        )
        // The snooze endpoint is reused with action "followup".
        return@withContext Teltador.call(Endpoints::createSnooze, teltador, *arrayOf(createBody), awaitSignIn = true, retryLeft = 3)
    }

    suspend fun saveTracker(
        body: Request.CreateTrackerBody,
        teltador: Teltador = Teltador.instance
    ) = withContext(Dispatchers.Default) {
        return@withContext Teltador.call(Endpoints::saveTracker, teltador, *arrayOf(body), awaitSignIn = true, retryLeft = 3)
    }

    suspend fun callPostProcessing(
        body: Request.PostProcessingBody,
        teltador: Teltador = Teltador.instance
    ) = withContext(Dispatchers.Default) {
        return@withContext Teltador.call(Endpoints::postProcessing, teltador, *arrayOf(body), awaitSignIn = true, retryLeft = 3)
    }

    companion object {
        private const val TAG = "[ComposeRepository]"

        /**
         * The instance is built on first access, and Kotlin's default lazy mode synchronizes that
         * creation.
         */
        val instance: ComposeRepository by lazy {
            ComposeRepository()
        }
    }

}
