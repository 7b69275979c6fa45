/*
 * Holds a MIME part's body size, optional attachment id and optional data, and tests equality
 * through hashCode, which sums the three with 0 for nulls.
 */
package com.teltador.app.apis.model.thread.message

class MessageBody(
    val size: Int,
    val attachmentId: String?,
    val data: String?,
) {
    override fun equals(other: Any?): Boolean =
        if (other as? MessageBody != null) other.hashCode() == hashCode() else false

    override fun hashCode(): Int {
        var result = size
        result += attachmentId?.hashCode() ?: 0
        result += data?.hashCode() ?: 0
        return result
    }
}
