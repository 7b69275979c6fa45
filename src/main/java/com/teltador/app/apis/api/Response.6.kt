package com.teltador.app.apis.api

import com.teltador.app.helpers.BaseObject
import com.teltador.app.helpers.gson.FirebaseList

// Nested response holders for notes and templates.
class Response {
    data class FetchTemplatesResponse (
            val meta: MetaStatus,
            val data: List<TemplateResponse>
    ): BaseObject()

    /**
     * Shared templates sit one level deeper than in FetchTemplatesResponse, under data.templates.
     */
    data class FetchSharedTemplatesResponse (
            val meta: MetaStatus,
            val data: TemplatesResponse
    ): BaseObject()

    data class TemplatesResponse (
            val templates: List<TemplateResponse>
    ): BaseObject()

    data class TemplateResponse (
        val id: String,
        val name: String,
        val category: String?,
        val hashtag: String,
        val message: TemplateMessageResponse,
        val owner: TemplateOwnerResponse?
    )

    /**
     * Labels and recipients may be absent, so both are nullable.
     */
    data class TemplateMessageResponse (
            val body: String,
            val from: String?,
            val send: Boolean,
            val signature: Boolean,
            val subject: String,
            val labels: FirebaseList<String>?,
            val recipients: TemplateRecipientsResponse?
    )

    /**
     * Only threadId is mutable and nullable, so it can be set after construction.
     */
    data class NoteData (
            val body: String,
            val created: Long,
            val email: String,
            val firstName: String,
            val lastName: String,
            val messageId: String,
            val noteId: String,
            val pictureUrl: String,
            var threadId: String?
    ): BaseObject()

    data class CreateNoteResult(
        val message: String,
        val data: NoteKey
    ): BaseObject()

    /**
     * The key may be null; check it before use.
     */
    data class NoteKey(
        val key: String?
    )

    data class MetaStatus (
        val status: Int
    ): BaseObject()
}
