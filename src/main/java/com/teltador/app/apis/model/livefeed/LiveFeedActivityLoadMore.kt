/*
 * List item with no data beyond a caller-given identifier; its hashCode is that identifier, so
 * instances with equal identifiers are equal.
 */
package com.teltador.app.apis.model.livefeed

import com.teltador.app.apis.model.BaseListItem

class LiveFeedActivityLoadMore(override val identifier: Int) : BaseListItem() {

    override fun copy() = LiveFeedActivityLoadMore(identifier)

    override fun equals(other: Any?) = (other as? LiveFeedActivityLoadMore)?.run {
        hashCode() == this@LiveFeedActivityLoadMore.hashCode()
    } ?: false

    override fun hashCode() = identifier
}
