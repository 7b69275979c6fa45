/*
 * List item for a conversation subject; identifier and hashCode both come from the subject text,
 * so items with the same subject are equal.
 */
package com.teltador.app.apis.model.thread.message

import com.teltador.app.apis.model.BaseListItem

class ConversationSubject(val subject: String): BaseListItem() {
    override val identifier: Int = subject.hashCode()
    override fun copy(): BaseListItem = ConversationSubject(subject)
    override fun equals(other: Any?): Boolean = other is ConversationSubject && other.hashCode() == hashCode()
    override fun hashCode(): Int = subject.hashCode()
}
