/*
 * Holds one message header as a name and value tied to a message id, plus an enum of known header
 * names; equality compares the summed hashes of the three fields.
 */
package com.teltador.app.apis.model.thread

/**
 * Header of a message (name/value pair)
 */
class Header(
    var messageId: String,
    var name: String,
    var value: String
) {
    /**
     * Each constant keeps the header name as written in message text, e.g. MESSAGE_ID holds
     * "Message-Id".
     */
    enum class Type(val ucName: String) {
        FROM("From"),
        SUBJECT("Subject"),
        CONTENT_TYPE("Content-Type"),
        CONTENT_DISPOSITION("Content-Disposition"),
        CONTENT_TRANSFER_ENCODING("Content-Transfer-Encoding"),
        TO("To"),
        CC("Cc"),
        BCC("Bcc"),
        IN_REPLY_TO("In-Reply-To"),
        REPLY_TO("Reply-To"),
        REFERENCES("References"),
        MESSAGE_ID("Message-Id"),
        DATE("Date"),
        RECEIVED("Received")
    }
    override fun equals(other: Any?): Boolean = other is Header && other.hashCode() == hashCode()
    override fun hashCode(): Int = messageId.hashCode() + name.hashCode() + value.hashCode()
}
