/*
 * List item pairing a thread assignment with an optional last ticket activity; copy passes the
 * same two objects on rather than copies of them.
 */
package com.teltador.app.apis.model.thread.message

import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.sharing.TicketActivity

class ConversationStatus(val threadAssignment: ThreadAssignment, val lastTicketActivity: TicketActivity?): BaseListItem() {
    override val identifier: Int = 0
    override fun copy(): BaseListItem = ConversationStatus(threadAssignment, lastTicketActivity)
    override fun equals(other: Any?): Boolean = other is ConversationStatus && other.hashCode() == hashCode()
    /**
     * A null lastTicketActivity adds 0 to the hash, since hashCode on null yields 0.
     */
    override fun hashCode(): Int = identifier + threadAssignment.hashCode() + (lastTicketActivity.hashCode() ?: 0)
}
