/*
 * Groups threads under one list heading, labelled either by the given name or by localized text
 * chosen from its type; equality compares summed hashes of name, type and threads.
 */
package com.teltador.app.apis.model.thread

import android.content.Context
import com.teltador.app.R
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.ui.viewModel.ThreadListViewModel.BulkThreadTypes

class BulkThread(private val name: String?, val type: BulkThreadTypes, var threads: MutableList<Thread> = mutableListOf()): BaseListItem() {
    override val identifier: Int = name?.hashCode() ?: 0
    /**
     * With a null or empty name the label comes from type, e.g. YESTERDAY gives
     * R.string.yesterday, and any type not listed falls to R.string.very_old.
     */
    fun getName(context: Context): String = if (name.isNullOrEmpty()) {
        when (type) {
            BulkThreadTypes.TODAY -> context.getString(R.string.today)
            BulkThreadTypes.YESTERDAY -> context.getString(R.string.yesterday)
            BulkThreadTypes.LAST_WEEK -> context.getString(R.string.last_week)
            BulkThreadTypes.THIS_MONTH -> context.getString(R.string.this_month)
            else -> context.getString(R.string.very_old)
        }
    } else name
    /**
     * The copy gets the same threads list object, so edits to it show in both items.
     */
    override fun copy() = BulkThread(name, type, threads)
    override fun equals(other: Any?): Boolean = other is BulkThread && other.hashCode() == hashCode()
    override fun hashCode(): Int = (name.hashCode() ?: 0) + type.hashCode() + threads.hashCode()
}
