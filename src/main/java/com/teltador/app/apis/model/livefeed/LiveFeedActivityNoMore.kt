/*
 * List item carrying no data whose identifier, and so hashCode, is always 0, making every instance
 * equal to every other one.
 */
package com.teltador.app.apis.model.livefeed

import com.teltador.app.apis.model.BaseListItem

class LiveFeedActivityNoMore : BaseListItem() {

    override fun copy() = LiveFeedActivityNoMore()

    override fun equals(other: Any?) = (other as? LiveFeedActivityNoMore)?.run {
        hashCode() == this@LiveFeedActivityNoMore.hashCode()
    } ?: false

    override fun hashCode() = identifier

    override val identifier: Int
        get() = 0
}
