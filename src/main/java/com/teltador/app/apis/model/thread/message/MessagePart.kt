/*
 * Models one node of a MIME part tree with headers, an optional body and optional children, and
 * tests equality by comparing summed field hash codes.
 */
package com.teltador.app.apis.model.thread.message

import com.teltador.app.apis.model.thread.Header

class MessagePart(
    val partId: String,
    val mimeType: String,
    val filename: String,
    val headers: List<Header>,
    var body: MessageBody? = null,
    val parts: List<MessagePart>? = null,
) {
    /**
     * Nulls this body and recurses into every child, so the whole subtree loses its data.
     */
    fun removeBody() {
        body = null
        parts?.map { it.removeBody() }
    }

    override fun equals(other: Any?): Boolean =
        if (other as? MessagePart != null) other.hashCode() == hashCode() else false

    override fun hashCode(): Int {
        var result = partId.hashCode() + mimeType.hashCode() + filename.hashCode() + headers.hashCode()
        result += body?.hashCode() ?: 0
        result += parts?.hashCode() ?: 0
        return result
    }
}
