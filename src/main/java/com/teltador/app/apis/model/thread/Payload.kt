/*
 * Holds a message's headers, MIME type, body and parts; mimeType, body and parts carry Room's
 * @Ignore, so Room skips them, and hashCode counts each null field as 0.
 */
package com.teltador.app.apis.model.thread

import androidx.room.Ignore
import com.teltador.app.apis.model.thread.message.MessageBody
import com.teltador.app.apis.model.thread.message.MessagePart

/**
 * Complete and detailed message body
 */
class Payload(var headers: MutableList<Header>?) {
    @Ignore var mimeType: String? = null
        private set
    @Ignore var body: MessageBody? = null
    @Ignore var parts: MutableList<MessagePart>? = null

    /**
     * Asks every part to drop its body, and does nothing when parts is null.
     */
    fun removePartsBody() {
        parts?.forEach {
            it.removeBody()
        }
    }

    override fun equals(other: Any?): Boolean = other is Payload && other.hashCode() == hashCode()
    override fun hashCode(): Int = headers.hashCode() + mimeType.hashCode() + body.hashCode() + parts.hashCode()
}
