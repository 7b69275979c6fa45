/*
 * Shows the row that offers to create a new ticket tag from the entered name. A tap reports
 * onCreateTagClicked to the optional TicketTagAdapter listener.
 */
package com.teltador.app.ui.adapter.viewholder.conversation

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.databinding.RowTicketTagCreateBinding
import com.teltador.app.ui.adapter.conversation.TicketTagAdapter

import java.util.Formatter
import java.util.Locale

class TicketTagCreateViewHolder(
    parent: ViewGroup,
    private val mListener: TicketTagAdapter.TicketTagViewListener?,
    private val mBinding: RowTicketTagCreateBinding = RowTicketTagCreateBinding.inflate(
        LayoutInflater.from(parent.context),
        parent,
        false
    )
) : RecyclerView.ViewHolder(mBinding.root) {

    init {
        // The listener is attached once, since the click passes on no per-row data.
        mBinding.root.setOnClickListener {
            mListener?.onCreateTagClicked()
        }
    }

    fun bind(tagName: String) {
        // The name is inserted into the create_tag string resource using the default locale.
        // Nothing is set if the root has no context.
        mBinding.root.context?.let { context ->
            mBinding.textCreateTag.text =
                Formatter(StringBuilder(), Locale.getDefault()).format(
                    context.getString(R.string.create_tag),
                    tagName
                ).toString()
        }
    }
}
