/*
 * Lays out a conversation's ticket tags in one row whose width is limited, and appends a counter
 * chip and an "add" control after them. bind clears the row and builds the counter and add views
 * first, because their measured widths are reserved before any tag is placed. Tags are then added
 * in list order until one no longer fits; from then on every later tag is hidden, and the counter
 * shows how many were left out. Taps go to the optional ConversationAdapter listener: a tag's
 * close icon reports removal by tag id, and the counter and add views both report onTagClicked.
 */
package com.teltador.app.ui.adapter.viewholder.conversation

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.apis.model.sharing.TicketTag
import com.teltador.app.apis.model.thread.message.ConversationTags
import com.teltador.app.databinding.ChipTicketTagBinding
import com.teltador.app.databinding.ConversationTagsAddBinding
import com.teltador.app.databinding.ConversationTagsMoreBinding
import com.teltador.app.databinding.RowConversationTagsBinding
import com.teltador.app.helpers.extension.computeMeasuredWidth
import com.teltador.app.helpers.extension.toPx
import com.teltador.app.ui.adapter.conversation.ConversationAdapter

import java.util.Formatter
import java.util.Locale

class ConversationTagsViewHolder(
    parent: ViewGroup,
    private val mListener: ConversationAdapter.ConversationMessageViewListener? = null,
    private val mBinding: RowConversationTagsBinding = RowConversationTagsBinding.inflate(LayoutInflater.from(parent.context), parent, false),
) :
    RecyclerView.ViewHolder(mBinding.root) {

    /**
     * Width budget for the row: the parent's width when this holder is created, minus 32 converted
     * with toPx. It stays 0 if the root has no context.
     */
    private var mMaxWidth = 0

    init {
        mBinding.root.context?.let { context ->
            val horizontalMargin = 32.toPx(context).toInt()
            mMaxWidth = (parent.width - horizontalMargin)
        }
    }

    fun bind(data: ConversationTags) {
        // Holders are recycled, so this clears the chips of the previous binding before the row is
        // rebuilt.
        mBinding.root.removeAllViews()

        val context = mBinding.root.context

        val moreTagsBinding = buildMoreTagsBinding()
        val addTagsView = buildAddTagsView()

        if (context != null && moreTagsBinding != null && addTagsView != null) {
            val spacing = 10.toPx(context).toInt()

            // The counter chip is measured while it holds the placeholder count 10. Its width plus
            // spacing, together with the add view's width, is counted as used from the start, so
            // both still fit when they are added at the end.
            val moreTagsSize = moreTagsBinding.root.computeMeasuredWidth() + spacing

            var currentWith = moreTagsSize + addTagsView.computeMeasuredWidth()

            var restTagsCount = 0
            var showAll = false

            data.tags
                .forEachIndexed { index, tag ->
                    val view = buildTagView(tag) ?: return@forEachIndexed
                    val width = view.computeMeasuredWidth() + spacing

                    // A tag that overflows is hidden, except when it is the last tag, nothing
                    // before it was hidden, and it is no wider than the counter; the counter will
                    // not appear in that case, so its reserved space can take the tag. For
                    // example, with a budget of 300, a counter of 60 and an add view of 40, the
                    // row starts at 100. Tags of 80 bring it to 180 and then 260, a third tag
                    // reaches 340 and is hidden, and showAll then hides every tag after it.
                    if (currentWith + width > mMaxWidth && (showAll || index != data.tags.lastIndex || width > moreTagsSize)) {
                        showAll = true
                    } else {
                        currentWith += width
                        restTagsCount++
                        mBinding.root.addView(view)
                    }
                }

            // restTagsCount counts the tags that were added, so this is the number hidden. In the
            // example above, 4 tags minus 2 shown gives 2.
            val tagsSize = data.tags.size - restTagsCount

            if (tagsSize > 0) {
                setMoreTagsText(moreTagsBinding, tagsSize)
                mBinding.root.addView(moreTagsBinding.root)
            }
            mBinding.root.addView(addTagsView)
        }

    }

    private fun buildTagView(ticketTag: TicketTag): View? {
        mBinding.root.context?.let { context ->
            val binding = ChipTicketTagBinding.inflate(
                LayoutInflater.from(context),
                mBinding.root,
                false
            )

            binding.root.setCardBackgroundColor(ColorStateList.valueOf(ticketTag.buildBackgroundColor()))
            binding.textTagName.text = ticketTag.name
            val textColor = ticketTag.buildTextColor()
            binding.textTagName.setTextColor(textColor)
            // The close icon gets the same tint as the tag's text.
            binding.imageClose.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)

            binding.imageClose.setOnClickListener {
                // The chip only reports the tag id; removing the tag is left to the listener.
                mListener?.onRemoveTagClicked(ticketTag.tagId)
            }

            return binding.root
        }
        return null
    }

    private fun setMoreTagsText(binding: ConversationTagsMoreBinding, tagsSize: Int) {
        mBinding.root.context?.let { context ->
            binding.textTagsSize.text =
                Formatter(StringBuilder(), Locale.getDefault()).format(
                    context.getString(R.string.conversation_more_tags),
                    tagsSize
                ).toString()
        }
    }

    private fun buildAddTagsView(): View? {
        mBinding.root.context?.let { context ->
            val binding = ConversationTagsAddBinding.inflate(
                LayoutInflater.from(context),
                mBinding.root,
                false
            )

            binding.root.setOnClickListener {
                mListener?.onTagClicked()
            }

            return binding.root
        }
        return null
    }

    private fun buildMoreTagsBinding(): ConversationTagsMoreBinding? {
        mBinding.root.context?.let { context ->
            val binding = ConversationTagsMoreBinding.inflate(
                LayoutInflater.from(context),
                mBinding.root,
                false
            )

            setMoreTagsText(binding, 10) // placeholder count so the view can be measured

            binding.root.setOnClickListener {
                mListener?.onTagClicked()
            }

            return binding
        }
        return null
    }
}
