/*
 * Shows one draft message as a row with its snippet. Tapping the row opens the compose screen for
 * that draft, and the discard icon asks ThreadRepository to discard it.
 */
package com.teltador.app.ui.adapter.viewholder.conversation

import android.content.Intent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.teltador.app.R
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.helpers.extension.startAnimatedActivity
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.activity.ConversationActivity
import com.teltador.app.ui.activity.compose.ComposeActivity
import com.teltador.app.ui.adapter.viewholder.BaseViewHolder
import com.teltador.app.ui.components.Icon

class DraftViewHolder(parent: ViewGroup) : BaseViewHolder(parent, R.layout.row_draft) {

    companion object {
        private const val TAG = "[DraftViewHolder]"
    }

    /**
     * Set by bind and read by the click listeners, which are attached once in init. Clicks
     * therefore act on the draft bound most recently, and do nothing before the first bind.
     */
    private var mDraft: Message? = null

    init {
        itemView.findViewById<LinearLayout?>(R.id.llDraft)?.setOnClickListener {
            openCompose()
        }

        itemView.findViewById<Icon?>(R.id.iDiscard)?.setOnClickListener {
            mDraft?.let { draft ->
                ThreadRepository.instance.discardDraftFromMessage(draft)
            }
        }
    }

    fun bind(draft: Message) {
        mDraft = draft

        itemView.findViewById<TextView?>(R.id.tvSnippet)?.let { tv ->
            tv.text = draft.getFormattedSnippet()
        }
    }

    private fun openCompose() {
        itemView.context?.let { context ->
            mDraft?.let { draft ->
                val intent = Intent(context, ComposeActivity::class.java).also {
                    // The compose screen gets the draft's thread id and message id under these
                    // extra keys.
                    it.putExtra("threadId", draft.threadId)
                    it.putExtra("messageId", draft.id)
                }
                (context as? ConversationActivity)?.let {
                    it.startAnimatedActivity(intent)
                }
            }
        }
    }
}
