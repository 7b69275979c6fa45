/*
 * Builds a note entry from a live feed payload and renders a short preview of the note for the
 * feed. buildFromPayload requires an event type, a subject, a body and an author that PersonData
 * can build, and returns null otherwise or when anything throws. buildText runs the body through
 * smiley replacement, mention replacement and HTML stripping, in that order, before cutting it to
 * a preview. The author supplies the picture, name and email shown with the entry.
 */
package com.teltador.app.apis.model.livefeed

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Embedded
import com.teltador.app.R
import com.teltador.app.apis.api.Response
import com.teltador.app.apis.model.PersonData
import com.teltador.app.apis.model.user.Note
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import java.util.Formatter
import java.util.Locale

/**
 * The author's PersonData columns are stored with an "author_" prefix.
 */
class LiveFeedNoteActivity(
        @ColumnInfo(name = "event_type") val eventType: String,
        val subject: String,
        val body: String,
        @Embedded(prefix = "author_") val author: PersonData
) : BaseLiveFeedActivity() {
    companion object {
        private const val TAG = "[LifeFeedNoteActivity]"
        
        fun buildFromPayload(payload: Response.LiveFeedActivityPayloadData): LiveFeedNoteActivity? {
            try {
                val eventType = payload.eventType
                val subject = payload.subject
                val body = payload.body
                val author = PersonData.buildFromPayload(payload.author)
                
                if (eventType != null && subject != null && body != null && author != null) {
                    return LiveFeedNoteActivity(
                            eventType,
                            subject,
                            body,
                            author
                    )
                }
            } catch (e: Throwable) {
                Logger.error(TAG, "[:buildFromPayload] Payload: $payload, Error: ${e.localizedMessage}", e)
            }
            
            return null
        }
    }
    
    override fun buildText(context: Context): String {
        // Smileys and mentions are replaced while the body is still HTML, and only then is the
        // markup stripped, so the length check counts visible text.
        var renderedBody = Note.replaceSmiley(body)
        renderedBody = Note.replaceMentioned(renderedBody, false)
        
        var stringStripped = Helper.fromHtmlToString(renderedBody)
        
        // A body of 45 characters keeps its first 30 and gains "…", giving 31. A body of exactly
        // 30 is left as is.
        if (stringStripped.length > 30) {
            stringStripped = stringStripped.substring(0, 30) + "…"
        }
        
        // The resource receives the author's display name, the preview and the subject, in that
        // order.
        return Formatter(StringBuilder(), Locale.getDefault())
                .format(
                        context.getString(R.string.livefeed_note),
                        author.getDisplayName(context),
                        stringStripped,
                        subject
                )
                .toString()
    }
    
    fun clone(): LiveFeedNoteActivity {
        return LiveFeedNoteActivity(eventType, subject, body, author.clone())
    }
    
    override fun equals(other: Any?): Boolean {
        // A non-matching object counts as hash 0
        return ((other as? LiveFeedNoteActivity)?.hashCode() ?: 0) == hashCode()
    }
    
    override fun hashCode(): Int {
        return eventType.hashCode() + subject.hashCode() + body.hashCode() + author.hashCode()
    }
    
    override val icon: Int get() {
        return R.drawable.ic_comment_processing_outline
    }
    
    override val iconColor: Int get() {
        return R.color.blue_light
    }
    
    override val pictureUrlData: Triple<String, String?, String?> get() {
        return Triple(author.email, author.name, author.pictureUrl)
    }
}
