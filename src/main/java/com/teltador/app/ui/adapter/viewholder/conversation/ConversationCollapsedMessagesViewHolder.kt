/*
 * Shows a row standing for a group of collapsed messages, with the group's count. A tap anywhere
 * on the row calls the listener so the adapter can expand them.
 */
package com.teltador.app.ui.adapter.viewholder.conversation

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.databinding.RowCollapsedMessagesBinding
import com.teltador.app.ui.adapter.conversation.ConversationAdapter

class ConversationCollapsedMessagesViewHolder(
    parent: ViewGroup,
    private val mListener: ConversationAdapter.ConversationMessageViewListener? = null,
    private val mBinding: RowCollapsedMessagesBinding =
        RowCollapsedMessagesBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false)
) : RecyclerView.ViewHolder(mBinding.root) {
    /**
     * The click listener is set once per holder, so it stays valid when bind is called again for
     * other positions.
     */
    init {
        mBinding.root.setOnClickListener {
            mListener?.onCollapsedMessagesClicked()
        }
    }

    /**
     * Only the counter text changes per bind; the count is shown as a plain number.
     */
    fun bind(messageCount: Int) {
        mBinding.textCounter.text = messageCount.toString()
    }
}
