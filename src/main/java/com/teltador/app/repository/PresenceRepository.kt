/*
 * Reports and withdraws the user's viewing or writing presence on a thread to the server, through
 * one lazily created shared instance. The four public methods each pin an action and delegate to
 * one of two private helpers, which skip null thread ids and threads that
 * ThreadAssignmentRepository does not report as shared. Otherwise the helper calls the matching
 * endpoint with a PresenceBody, passing awaitSignIn = true and retryLeft = 3.
 */
package com.teltador.app.repository

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PresenceRepository private constructor() {
    /**
     * The action string is sent as-is in the request body, so VIEWING goes out as "viewing".
     */
    enum class PresenceAction(val action: String) {
        VIEWING("viewing"),
        WRITING("writing")
    }


    companion object {
        private const val TAG = "[PresenceRepositorys]"
        /**
         * by lazy builds the instance on first access, synchronized by default, so every caller
         * shares one object.
         */
        val instance: PresenceRepository by lazy { PresenceRepository() }
    }

    /**
     * A null threadId returns early with no request and no error.
     */
    private suspend fun registerPresence(threadId: String?, action: PresenceAction) {
        return withContext(Dispatchers.Default) {
            if (threadId == null) {
                return@withContext
            }
            // Presence is only reported for threads shared with the team
            if (ThreadAssignmentRepository.getInstance().threadIdIsShared(threadId)) {
                // The body carries the thread id, the fixed "sharedEmail" string and the action
                // string.
                Teltador.call(
                    Endpoints::registerPresence,
                    Teltador.instance,
                    Request.PresenceBody(
                        threadId,
                        "sharedEmail",
                        action.action
                    ),
                    awaitSignIn = true,
                    retryLeft = 3
                )
            }
        }
    }

    suspend fun registerViewingPresence(threadId: String?) {
        return withContext(Dispatchers.Default) {
            registerPresence(threadId, PresenceAction.VIEWING)
        }
    }

    suspend fun registerWritingPresence(threadId: String?) {
        return withContext(Dispatchers.Default) {
            registerPresence(threadId, PresenceAction.WRITING)
        }
    }

    private suspend fun removePresence(threadId: String?, action: PresenceAction) {
        return withContext(Dispatchers.Default) {
            if (threadId == null) {
                return@withContext
            }
            // Uses the same shared-thread check as registration, so a removal is only sent where a
            // registration would have been.
            if (ThreadAssignmentRepository.getInstance().threadIdIsShared(threadId)) {
                Teltador.call(
                    Endpoints::removePresence,
                    Teltador.instance, Request.PresenceBody(
                        threadId,
                        "sharedEmail",
                        action.action
                    ),
                    awaitSignIn = true,
                    retryLeft = 3
                )
            }
        }
    }

    suspend fun removeViewingPresence(threadId: String?) {
        return withContext(Dispatchers.Default) {
            removePresence(threadId, PresenceAction.VIEWING)
        }
    }

    suspend fun removeWritingPresence(threadId: String?) {
        return withContext(Dispatchers.Default) {
            removePresence(threadId, PresenceAction.WRITING)
        }
    }

}
