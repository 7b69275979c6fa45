/*
 * Shows one existing ticket tag as a checkable row. A tap reports that tag's name to the optional
 * TicketTagAdapter listener.
 */
package com.teltador.app.ui.adapter.viewholder.conversation

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.apis.model.sharing.TicketTag
import com.teltador.app.databinding.RowTicketTagBinding
import com.teltador.app.ui.adapter.conversation.TicketTagAdapter

class TicketTagViewHolder(
    parent: ViewGroup,
    private val mListener: TicketTagAdapter.TicketTagViewListener? = null,
    private val mBinding: RowTicketTagBinding = RowTicketTagBinding.inflate(
        LayoutInflater.from(parent.context),
        parent,
        false
    )
) : RecyclerView.ViewHolder(mBinding.root) {

    /**
     * Updated on each bind so that the click listener, attached once in init, reports the name of
     * the row's current tag. No click is reported before the first bind.
     */
    private var mTagName: String? = null

    init {
        mBinding.root.setOnClickListener {
            mTagName?.let { mListener?.onTagClicked(it) }
        }
    }

    fun bind(ticketTag: TicketTag) {
        mTagName = ticketTag.name

        mBinding.root.apply {
            text = ticketTag.name
            // The checked state comes from the tag's isSelected flag.
            isChecked = ticketTag.isSelected
        }
    }
}
