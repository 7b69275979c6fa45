/*
 * Shows who is active in a conversation, as a row of avatar images followed by a text label. Each
 * bind first strips the previous avatars, keeping the label view, then rebuilds the row from the
 * presence list. If anyone is writing, only the first writer's avatar is shown and the label names
 * that person. Otherwise every presence gets an avatar and the label gives a viewer count. Tapping
 * the card notifies the listener.
 */
package com.teltador.app.ui.adapter.viewholder.conversation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.apis.model.PresenceRealtime
import com.teltador.app.apis.model.thread.message.ConversationPresence
import com.teltador.app.databinding.ConversationPresenceAvatarBinding
import com.teltador.app.databinding.RowConversationPresenceBinding
import com.teltador.app.helpers.Helper
import com.teltador.app.ui.adapter.conversation.ConversationAdapter

import java.util.Formatter
import java.util.Locale

class ConversationPresenceViewHolder(
    parent: ViewGroup,
    private val mListener: ConversationAdapter.ConversationMessageViewListener? = null,
    private val mBinding: RowConversationPresenceBinding =
        RowConversationPresenceBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false)
) : RecyclerView.ViewHolder(mBinding.root) {
    init {
        mBinding.cardPresence.setOnClickListener {
            mListener?.onPresenceClicked()
        }
    }

    fun bind(data: ConversationPresence) {
        mBinding.root.context?.let { context ->
            // Remove old avatar
            if (mBinding.layoutPresence.childCount != 1) {
                // The label is kept as the last child, so it is saved before clearing and added
                // back, leaving it as the only child.
                val textView = mBinding.layoutPresence[mBinding.layoutPresence.childCount - 1]
                mBinding.layoutPresence.removeAllViews()
                mBinding.layoutPresence.addView(textView)
            }

            val presences = data.presences
            // A writer takes priority over viewers, so other presences are not drawn in this case.
            if (presences.any { it.action == "writing" }) {
                // Display writing at the beginning
                val presenceWriting =
                    presences.firstOrNull { it.action == "writing" }
                        ?: return
                // Index 0 puts the writer's avatar before the label.
                buildPresenceImageView(presenceWriting)?.let { view ->
                    mBinding.layoutPresence.addView(view, 0)
                }
                // The writing string is used as a format pattern with the writer's display name as
                // its argument.
                mBinding.textPresence.text =
                    Formatter(StringBuilder(), Locale.getDefault())
                        .format(
                            context.getString(
                                R.string.conversation_presence_writing
                            ),
                            presenceWriting.userDisplayName
                        )
                        .toString()
            } else {
                // Display the presence view realtime from the end
                presences.forEach { presence ->
                    buildPresenceImageView(presence)?.let { view ->
                        mBinding.layoutPresence.addView(
                            view,
                            mBinding.layoutPresence.childCount - 1
                        )
                    }
                }

                // Exactly one viewer gets the fixed singular string. Any other size, including an
                // empty list, goes through the plural pattern with the count, so zero presences
                // shows 0.
                mBinding.textPresence.text =
                    if (presences.size == 1) {
                        context.getString(
                            R.string.conversation_presence_viewing
                        )
                    } else {
                        Formatter(StringBuilder(), Locale.getDefault())
                            .format(
                                context.getString(
                                    R.string.conversation_presence_viewing_plural
                                ),
                                presences.size
                            ).toString()
                    }
            }
        }
    }

    /**
     * Returns null only when the row has no context; callers then skip that avatar.
     */
    private fun buildPresenceImageView(presence: PresenceRealtime): View? {
        val context = mBinding.root.context ?: return null
        // The root is passed for layout parameters only; the caller adds the view to
        // layoutPresence itself.
        val binding = ConversationPresenceAvatarBinding.inflate(
            LayoutInflater.from(context),
            mBinding.root,
            false
        )
        Helper.loadImage(context, presence.userPictureUrl, null, binding.imagePresence)
        return binding.root
    }
}
