/*
 * List item holding a conversation's ticket tags; copy runs toCopy and then filterIsInstance to
 * keep only TicketTag elements, and equality follows the tag list's hash.
 */
package com.teltador.app.apis.model.thread.message

import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.sharing.TicketTag
import com.teltador.app.helpers.extension.toCopy

class ConversationTags(val tags: List<TicketTag>): BaseListItem() {
    override val identifier: Int = 0
    override fun copy(): BaseListItem = ConversationTags(tags.toCopy().filterIsInstance<TicketTag>())
    override fun equals(other: Any?): Boolean = other is ConversationTags && other.hashCode() == hashCode()
    override fun hashCode(): Int = identifier + tags.hashCode()
}
