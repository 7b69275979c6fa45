/*
 * A RecyclerView that shows a list of message attachments. Assigning the list drops inline
 * attachments, then a coroutine switches to the main thread to hide the view when nothing is left
 * or to pass the list to the adapter, and finally calls the change listener. Deletions reported by
 * the adapter and calls to addAttachment both build a new list and assign it, so every change goes
 * through the same setter. Whether items can be removed is read from the XML attribute during
 * construction.
 */
package com.teltador.app.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.thread.message.Attachment
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.ui.adapter.conversation.AttachmentAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AttachmentList(context: Context, attributeSet: AttributeSet) : RecyclerView(context, attributeSet) {
    var attachments: List<Attachment>? = null
        set(value) {
            // Inline attachments are not listed
            field = value?.filter { it.isInlineAttachment == false }
            // The view is refreshed from a background coroutine, so its visibility can still
            // reflect the previous list right after assigning.
            GlobalScope.launch(Dispatchers.Default) {
                update()
                // Runs after update has returned, still on the Default dispatcher rather than the
                // main thread.
                onListChangeListener?.invoke()
            }
        }

    private var onListChangeListener: (() -> Unit)? = null

    var itemRemovable = false

    init {
        initAttrs(attributeSet)
        overScrollMode = OVER_SCROLL_NEVER
        layoutManager = RecyclerViewLinearLayout(context)
        adapter = AttachmentAdapter(emptyList()).apply {
            snackbarManager = SnackbarManager(context, this@AttachmentList)
            onAttachmentDeleteListener { attachment ->
                attachments = attachments?.toMutableList()?.apply {
                    remove(attachment)
                }?.toList()
            }
        }
    }

    fun onListChangeListener(callback: () -> Unit) {
        onListChangeListener = callback
    }

    fun addAttachment(attachment: Attachment) = GlobalScope.launch(Dispatchers.Main) {
        // Running on Main keeps the assignment on the UI thread; when the list is null, a
        // one-element list is started.
        attachments = attachments?.toMutableList()?.apply {
            add(attachment)
        }?.toList() ?: listOf(attachment)
    }

    /**
     * Adds up each attachment's size field; returns 0 when the list is null or empty.
     */
    fun estimatedSizeOfAttachments(): Int {
        var size = 0
        attachments?.forEach {
            size += it.size
        }
        return size
    }

    private suspend fun update() {
        withContext(Dispatchers.Main) {
            // When empty, only the visibility changes and the adapter keeps its previous items.
            visibility = if (attachments.isNullOrEmpty()) {
                View.GONE
            } else {
                (adapter as? AttachmentAdapter)?.updateList(attachments, itemRemovable)
                View.VISIBLE
            }
        }
    }

    private fun initAttrs(attrs: AttributeSet) {
        // The attribute array holds one entry, so index 0 is itemRemovable, defaulting to false.
        context?.obtainStyledAttributes(attrs, listOf(R.attr.itemRemovable).toIntArray())?.apply {
            itemRemovable = getBoolean(0, false)
            recycle()
        }
    }
}
