/*
 * List item standing for a run of hidden messages; since identifier is 0, hashCode equals
 * messageCount, so two items with the same count are equal.
 */
package com.teltador.app.apis.model.thread.message

import com.teltador.app.apis.model.BaseListItem

class ConversationCollapsedMessages(val messageCount: Int): BaseListItem() {
    override val identifier: Int = 0
    override fun copy(): BaseListItem = ConversationCollapsedMessages(messageCount)
    override fun equals(other: Any?): Boolean = other is ConversationCollapsedMessages && other.hashCode() == hashCode()
    override fun hashCode(): Int = identifier + messageCount
}
