/*
 * Note is a Room row for one note on a thread, keyed by the owning user, the thread and the note
 * id, and it is deleted when its owner's User row goes. Building a Note fills the non-stored
 * formattedBody by running the body through replaceSmiley, then replaceMentioned, then
 * Helper.fromHtml. The companion turns API payloads and realtime payloads into notes. save stores
 * a note through NoteRepository on a background coroutine. parseNoteBody does the reverse of
 * replaceMentioned: it wraps plain "@Name" text in the same span markup that replaceMentioned
 * later unwraps.
 */
package com.teltador.app.apis.model.user

import android.content.Context
import android.text.Spanned
import android.text.SpannedString
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.teltador.app.R
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.gson.FirebaseLong
import com.teltador.app.repository.NoteRepository
import com.teltador.app.repository.TeamMemberRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Entity(tableName = "note", primaryKeys = ["user_id", "thread_id", "note_id"],
    foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["user_id", "thread_id"], name = "idx_note_ids")])
class Note(
    @ColumnInfo(name = "user_id") val userId: String,
    @ColumnInfo(name = "thread_id") val threadId: String,
    @ColumnInfo(name = "note_id") val noteId: String,
    val body: String,
    val created: Long,
    val email: String,
    @ColumnInfo(name = "first_name") val firstName: String,
    @ColumnInfo(name = "last_name") val lastName: String,
    @ColumnInfo(name = "picture_url") val pictureUrl: String
) : BaseListItem() {

    /**
     * Adds the userId and noteId hashes, so threadId plays no part; the Int sum wraps on overflow.
     */
    override val identifier: Int
        get() = userId.hashCode() + noteId.hashCode()

    @Ignore var formattedBody: Spanned = SpannedString.valueOf(body)
    init {
        // The order matters: line breaks and images become text before mention spans are
        // unwrapped, and HTML is parsed last. For example, "Hi\n<span
        // class=\"gml-mtn\">@Ann</span>" becomes "Hi<br /><font color=\"#5E97F6\">@Ann</font>"
        // before fromHtml.
        var formated = replaceSmiley(body)
        formated = replaceMentioned(formated)
        formattedBody = Helper.fromHtml(formated)
    }

    /**
     * Every field is nullable with a default, so a realtime payload with missing keys still
     * deserializes; buildFromRealtime rejects the incomplete ones.
     */
    data class NoteRealtime(
        val threadId: String? = null,
        val noteId: String? = null,
        val body: String? = null,
        val created: FirebaseLong? = null,
        val email: String? = null,
        val pictureUrl: String? = null,
        val type: String? = null
    )

    /**
     * Runs on GlobalScope, so the insert is not tied to any screen's lifecycle; callers can join
     * or cancel the returned Job.
     */
    fun save(): Job {
        return GlobalScope.launch(Dispatchers.Default) {
            NoteRepository.instance.insert(this@Note)
        }
    }

    /**
     * trim drops the joining space when a name part is empty, as with realtime notes whose
     * lastName is "", giving "Ann" rather than "Ann ".
     */
    fun getDisplayName(context: Context): String = if (email == Gapi.currentUserId()) {
        context.getString(R.string.person_is_me)
    } else {
        "$firstName $lastName".trim()
    }

    /**
     * A new instance runs init again, so formattedBody is rebuilt from body rather than carried
     * over.
     */
    override fun copy(): Note {
        return Note(userId, threadId, noteId, body, created, email, firstName, lastName, pictureUrl)
    }

    /**
     * Equality compares only the hash codes, which include BaseListItem's hashCode as well as the
     * three key fields.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? Note)?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return super.hashCode() + userId.hashCode() + threadId.hashCode() + noteId.hashCode()
    }

    companion object {
        private const val TAG = "[Note]"

        /**
         * The payload's threadId wins over the argument; if both are null the result is null.
         * created is multiplied by 1000 (5 becomes 5000), whereas the realtime path keeps
         * created.value as it is.
         */
        fun buildFromPayload(payload: Response.NoteData, userEmail: String, threadId: String?): Note? {
            return try {
                val mappedThreadId: String = payload.threadId ?: threadId ?: return null
                Note(
                    userEmail,
                    mappedThreadId,
                    payload.noteId,
                    payload.body,
                    payload.created * 1000,
                    payload.email,
                    payload.firstName,
                    payload.lastName,
                    payload.pictureUrl
                )
            } catch (exception: Throwable) {
                // Any Throwable while building is logged with the payload and turned into null, so
                // one bad payload does not abort a batch.
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${exception.localizedMessage}", exception)
                null
            }
        }

        /**
         * Payloads that give null are dropped, and the rest keep their order.
         */
        fun buildFromPayloads(payloads: List<Response.NoteData>, userEmail: String, threadId: String?): List<Note> {
            return payloads.mapNotNull { buildFromPayload(it, userEmail, threadId) }
        }

        /**
         * Returns null when no user is signed in, when a required field is missing, or when the
         * author's email has no team member. The member's displayName goes into firstName and
         * lastName is left empty.
         */
        suspend fun buildFromRealtime(payload: NoteRealtime): Note? {
            return withContext(Dispatchers.Default) {
                val userEmail = Gapi.currentUserId()
                if (userEmail == null || payload.threadId == null || payload.noteId == null || payload.body == null || payload.created == null || payload.created.value == null ||
                    payload.email == null || payload.pictureUrl == null
                ) return@withContext null

                val user = TeamMemberRepository.instance.getOfEmailAddress(payload.email)
                val displayName: String = user?.displayName ?: return@withContext null

                Note(
                    userEmail,
                    payload.threadId,
                    payload.noteId,
                    payload.body,
                    payload.created.value,
                    payload.email,
                    displayName,
                    "",
                    payload.pictureUrl
                )
            }
        }

        fun parseNoteBody(
            mentioned: List<TeamMember>,
            body: String
        ): String {
            if (mentioned.isEmpty()) return body
            var newBody = body
            for (teamMember in mentioned) {
                val name = "@${teamMember.displayName}"
                val replaceFrom = "<span spellcheck=\"false\" class=\"teltador-suggest-mention--selected\">@-${teamMember.displayName}</span>"
                newBody = newBody.replaceFirst(name, replaceFrom)
            }
            newBody = newBody.replace("@-", "@")
            return newBody
        }

        fun replaceSmiley(body: String): String {
            // CRLF is listed first so that it becomes one "<br />" rather than two.
            val pattern = "(\\r\\n|\\n|\\r)"
            val crPattern = Regex(pattern)
            var replace = crPattern.replace(body, "<br />")

            // Each img tag is replaced by its alt text, for example <img src="a" alt=":)"> becomes
            // ":)". The lazy .*? keeps each match inside one tag, and the alt text must contain no
            // whitespace.
            val smileyPattern = Regex("<img.*?alt=\"(\\S*)\"[^>]*>")
            val smileyResult = smileyPattern.findAll(replace)
            for (matchResult in smileyResult) {
                val imgTag = matchResult.groups[0]?.value
                val altText = matchResult.groups[1]?.value
                if (imgTag != null && altText != null) {
                    replace = replace.replace(imgTag, altText)
                }
            }
            return replace
        }

        /**
         * A span counts only when its class attribute is exactly one of these names. It is
         * replaced by its "@..." text, and when mentionTinted is true that text is also wrapped in
         * a blue font tag for fromHtml.
         */
        fun replaceMentioned(body: String, mentionTinted: Boolean = true): String {
            val mentionClass = listOf("teltador-suggest-mention--selected", "gml-mtn")

            var replace = body
            for (className in mentionClass) {
                val pattern = "<span.*?class=\"$className\">(@[^<]*)<\\/span>"
                val mentionPattern = Regex(pattern)
                val mentionResult = mentionPattern.findAll(replace)
                for (matchResult in mentionResult) {
                    val mentionSpan = matchResult.groups[0]?.value
                    var mentionText = matchResult.groups[1]?.value
                    if (mentionSpan != null && mentionText != null) {
                        if (mentionTinted) {
                            mentionText = "<font color=\"#5E97F6\">${mentionText}</font>"
                        }
                        replace = replace.replace(mentionSpan, mentionText)
                    }
                }
            }
            return replace
        }
    }
}
