/*
 * Represents a list entry that carries only a tag name, with a fixed identifier of 0 and equality
 * decided by matching hash codes derived from that name.
 */
package com.teltador.app.apis.model.sharing

import com.teltador.app.apis.model.BaseListItem

class TicketTagCreate(val tagName: String) : BaseListItem() {

    override val identifier = 0

    override fun copy(): BaseListItem = TicketTagCreate(tagName)

    override fun equals(other: Any?): Boolean {
        return (other as? TicketTagCreate)?.hashCode() == hashCode()
    }

    override fun hashCode(): Int {
        return identifier + tagName.hashCode()
    }

}
