package com.teltador.app.apis.model.thread

import com.teltador.app.apis.model.BaseListItem

/**
 * Special item used to activate special view holder when set on the thread list (Loader)
 */
class ThreadLoader(private val id: Int = 1): BaseListItem() {
    override val identifier: Int = id
    override fun copy() = ThreadLoader(id)
    override fun equals(other: Any?): Boolean  = other is ThreadLoader && other.hashCode() == hashCode()
    /**
     * The id is both identifier and hash, so loaders with equal ids are equal.
     */
    override fun hashCode(): Int = id
}
