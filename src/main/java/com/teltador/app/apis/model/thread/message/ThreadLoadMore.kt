/*
 * A list item with a default identifier of 2, whose copies keep the identifier and whose equality
 * compares identifiers through hashCode.
 */
package com.teltador.app.apis.model.thread.message

import com.teltador.app.apis.model.BaseListItem

class ThreadLoadMore(override val identifier: Int = 2) : BaseListItem() {
    override fun copy() = ThreadLoadMore(identifier)

    override fun equals(other: Any?): Boolean =
        if (other as? ThreadLoadMore != null) other.hashCode() == hashCode() else false

    override fun hashCode(): Int {
        return identifier
    }
}
