/*
 * List item that keeps only the Thread entries of the given list and has the fixed identifier 3;
 * two items are equal when their thread lists hash alike.
 */
package com.teltador.app.apis.model.thread

import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.helpers.extension.toCopy

class EmptyBinItem (list: List<BaseListItem> = emptyList()): BaseListItem() {
    override val identifier: Int = 3
    val threads: List<Thread> = list.filterIsInstance<Thread>()
    override fun copy(): EmptyBinItem = EmptyBinItem(threads.toCopy())
    override fun equals(other: Any?): Boolean = other is EmptyBinItem && other.hashCode() == hashCode()
    override fun hashCode(): Int = identifier + threads.hashCode()
}
