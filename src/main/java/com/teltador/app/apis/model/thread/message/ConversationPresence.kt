/*
 * List item wrapping presence entries, whose equality follows the hash of the presence list.
 */
package com.teltador.app.apis.model.thread.message

import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.PresenceRealtime
import com.teltador.app.helpers.extension.toCopy

class ConversationPresence(val presences: List<PresenceRealtime>): BaseListItem() {
    override val identifier: Int = 0
    /**
     * The copy goes through toCopy and then filterIsInstance, which keeps only PresenceRealtime
     * elements and gives back a List<PresenceRealtime>.
     */
    override fun copy(): BaseListItem = ConversationPresence(presences.toCopy().filterIsInstance<PresenceRealtime>())
    override fun equals(other: Any?): Boolean = other is ConversationPresence && other.hashCode() == hashCode()
    override fun hashCode(): Int = presences.hashCode()
}
