/*
 * Shows a conversation's ticket status with an activity line and a card for changing the status.
 * bind stores the current status and clears the click guard, then styles the card. A closed ticket
 * shows a reopen action that fires at once. An open or pending ticket shows an arrow and opens a
 * popup menu listing the other states. Each choice is reported to the listener, and after one
 * choice further taps do nothing until the next bind. A tap on the rest of the row is reported
 * separately.
 */
package com.teltador.app.ui.adapter.viewholder.conversation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.apis.model.sharing.ThreadAssignment.TicketStatus
import com.teltador.app.apis.model.thread.message.ConversationStatus
import com.teltador.app.databinding.RowConversationStatusBinding
import com.teltador.app.helpers.Helper
import com.teltador.app.ui.adapter.conversation.ConversationAdapter

class ConversationStatusViewHolder(
    parent: ViewGroup,
    private val mListener: ConversationAdapter.ConversationMessageViewListener? = null,
    private val mBinding: RowConversationStatusBinding =
        RowConversationStatusBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false)
) : RecyclerView.ViewHolder(mBinding.root) {
    /**
     * Stops a second status change from the same row before fresh data arrives; only bind sets it
     * back to false.
     */
    private var mHaveBeenClicked: Boolean = false
    private var mStatus: TicketStatus? = null
    private var mThreadId: String? = null

    init {
        mBinding.cardStatus.setOnClickListener {
            // Taps are ignored until bind has supplied a status.
            if (!mHaveBeenClicked && mStatus != null) {
                if (mStatus == TicketStatus.CLOSED) {
                    mHaveBeenClicked = true
                    mListener?.onStatusChangeClicked(TicketStatus.OPEN)
                } else {
                    openStatusDialog()
                }
            }
        }

        mBinding.root.setOnClickListener {
            mListener?.onStatusClicked()
        }
    }

    fun bind(data: ConversationStatus) {
        mStatus = data.threadAssignment.currentStatus
        mThreadId = data.threadAssignment.threadId
        // New data means any earlier change has been applied, so the card accepts taps again.
        mHaveBeenClicked = false

        mBinding.root.context?.let { context ->
            with(mBinding) {
                textActivity.text = getActivityText(context, data)

                // Closed tickets get a light blue card with the reopen label and no arrow, because
                // reopening needs no menu.
                if (mStatus == TicketStatus.CLOSED) {
                    cardStatus.setCardBackgroundColor(
                        ContextCompat.getColor(context, R.color.blue_light)
                    )
                    textStatus.text =
                        context.getString(R.string.conversation_status_mark_open)
                    imageArrow.visibility = View.GONE
                } else {
                    cardStatus.setCardBackgroundColor(
                        ContextCompat.getColor(context, R.color.grey_light_42)
                    )
                    textStatus.text =
                        context.getString(R.string.conversation_status_mark_close)
                    imageArrow.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun getActivityText(context: Context, data: ConversationStatus): String {
        val status = data.threadAssignment.currentStatus
        val lastTicketActivity = data.lastTicketActivity

        // The detailed summary is shown only when the last activity matches the current status. A
        // stale activity, for example a closed event while the ticket is now open, falls back to
        // the generic text for that status.
        return if (lastTicketActivity != null && status == lastTicketActivity.threadAssignmentStatusType) {
            lastTicketActivity.buildConversationSummary(context)
        } else {
            when (status) {
                TicketStatus.OPEN -> {
                    context.getString(R.string.conversation_status_opened)
                }
                TicketStatus.PENDING -> {
                    context.getString(R.string.conversation_status_pending)
                }
                TicketStatus.CLOSED -> {
                    context.getString(R.string.conversation_status_closed)
                }
            }
        }
    }

    private fun openStatusDialog() {
        mBinding.root.context?.let { context ->
            val popupMenu = PopupMenu(context, mBinding.cardStatus)
            // The menu item for the current status is hidden, so the user can only pick a
            // different state. Closed tickets never reach this menu.
            popupMenu.inflate(R.menu.menu_conversation_status)
            // The arrow turns when the menu opens, and the dismiss listener turns it back.
            Helper.rotationAnimation(mBinding.imageArrow, true)

            if (mStatus == TicketStatus.OPEN) {
                popupMenu.menu.findItem(R.id.item_open)?.isVisible = false
            } else if (mStatus == TicketStatus.PENDING) {
                popupMenu.menu.findItem(R.id.item_pending)?.isVisible = false
            }

            popupMenu.setOnMenuItemClickListener {
                // The guard is set before notifying the listener. An unknown item resets it, so
                // the card stays usable.
                mHaveBeenClicked = true
                when (it.itemId) {
                    R.id.item_close -> {
                        mListener?.onStatusChangeClicked(TicketStatus.CLOSED)
                    }
                    R.id.item_open -> {
                        mListener?.onStatusChangeClicked(TicketStatus.OPEN)
                    }
                    R.id.item_pending -> {
                        mListener?.onStatusChangeClicked(TicketStatus.PENDING)
                    }
                    else -> {
                        mHaveBeenClicked = false
                    }
                }
                // Returning true marks the click as handled.
                true
            }

            popupMenu.setOnDismissListener {
                Helper.rotationAnimation(mBinding.imageArrow, false)
            }

            popupMenu.show()
        }
    }
}
