/*
 * Looks up avatar image URLs for lists of e-mail addresses and writes them back onto threads, team
 * members, messages or e-mail opens, matching each response URL to its item by position. Each
 * public method starts a coroutine on the default dispatcher, collects e-mails in list order and
 * sends them through fetchAvatarsFromEmails. Results are set only when allFieldAreNotNull holds
 * for the response. Threads and team members may then be persisted, and the thread, message and
 * open variants run a callback. The single shared instance is created lazily through the companion
 * object.
 */
package com.teltador.app.repository

import com.teltador.app.apis.api.Endpoints
import com.teltador.app.apis.api.Teltador
import com.teltador.app.apis.api.Request
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.apis.model.thread.message.open.Open
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.repository.thread.ThreadRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AvatarsRepository private constructor() {

    fun fetchAvatarsFromThreads(threads: List<Thread>, save: Boolean = true, callback: (suspend () -> Unit)? = null) = GlobalScope.launch(Dispatchers.Default) {
        // Only threads with a sender e-mail are asked for, so positions in the response match them.
        val threadsWithEmail = threads.filter { thread -> thread.lastMessage?.getSender()?.email != null }
        val emails = threadsWithEmail.mapNotNull { thread ->
            thread.lastMessage?.getSender()?.email
        }
        val avatars = fetchAvatarsFromEmails(emails) ?: return@launch

        // The whole input list is saved below, including threads that had no sender e-mail.
        if (avatars.allFieldAreNotNull()) {
            avatars.data.forEachIndexed { index, avatarUrl ->
                threadsWithEmail.getOrNull(index)?.imageUrl = avatarUrl
            }

            if (save) {
                ThreadRepository.instance.insertOrUpdateAll(threads)
            }
        }

        // The callback is switched to the main dispatcher and runs whenever a response came back,
        // even if its fields were not all set.
        withContext(Dispatchers.Main) {
            callback?.invoke()
        }
    }

    /**
     * Only members without a photoUrl take the fetched URL and are stored; with three members
     * where the second already has a photo, only the first and third are inserted.
     */
    fun fetchAvatarsFromTeamMembers(teamMembers: List<TeamMember>) = GlobalScope.launch(Dispatchers.Default) {
        val emails = teamMembers.map { teamMember ->
            teamMember.email
        }.toList()

        val avatars = fetchAvatarsFromEmails(emails) ?: return@launch

        if (avatars.allFieldAreNotNull()) {
            val updatedTeamMembers = mutableListOf<TeamMember>()

            avatars.data.forEachIndexed { index, avatarUrl ->
                teamMembers.getOrNull(index)?.let { teamMember ->
                    if (teamMember.photoUrl == null) {
                        teamMember.photoUrl = avatarUrl
                        updatedTeamMembers.add(teamMember)
                    }
                }
            }

            if (updatedTeamMembers.isNotEmpty()) {
                TeamMemberRepository.instance.insertAll(updatedTeamMembers)
            }
        }
    }

    /**
     * The callback stays on the default dispatcher and runs only when the response has all fields
     * set.
     */
    fun fetchAvatarsFromMessages(messages: List<Message>, callback: suspend () -> Unit) = GlobalScope.launch(Dispatchers.Default) {
        val emails = messages.map { message ->
            message.getSender().email
        }

        val avatars = fetchAvatarsFromEmails(emails) ?: return@launch

        if (avatars.allFieldAreNotNull()) {
            avatars.data.forEachIndexed { index, avatarUrl ->
                if (avatarUrl.isNotEmpty()) {
                    messages.getOrNull(index)?.imageUrl = avatarUrl
                }
            }

            callback()
        }
    }

    fun fetchAvatarsFromOpens(opens: List<Open>, callback: suspend () -> Unit) = GlobalScope.launch(Dispatchers.Default) {
        val emails = opens.map { open ->
            open.email
        }

        val avatars = fetchAvatarsFromEmails(emails) ?: return@launch

        if (avatars.allFieldAreNotNull()) {
            avatars.data.forEachIndexed { index, avatarUrl ->
                opens.getOrNull(index)?.imageUrl = avatarUrl
            }

            callback()
        }
    }

    private suspend fun fetchAvatarsFromEmails(emails: List<String>): Response.Avatars? = withContext(Dispatchers.Default) {
        // Empty input sends no request; callers then return without running their callback.
        if (emails.isEmpty()) return@withContext null
        // Sends one empty uri per e-mail so both lists have the same length, and asks for size 40.
        return@withContext Teltador.call(
            Endpoints::getAvatars,
            Teltador.instance,
            Request.Avatars(
                emails = emails,
                size = 40,
                uris = emails.map { "" }
            ),
            awaitSignIn = true,
            retryLeft = 3
        )
    }

    companion object {
        private const val TAG = "[AvatarsRepository]"

        /**
         * The private constructor makes this lazy instance the only way to get the repository.
         */
        val instance: AvatarsRepository by lazy { AvatarsRepository() }
    }
}
