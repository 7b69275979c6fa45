/*
 * Shows a conversation subject line in a row inflated from the subject layout through the base
 * holder.
 */
package com.teltador.app.ui.adapter.viewholder.conversation

import android.view.ViewGroup
import android.widget.TextView

import com.teltador.app.R
import com.teltador.app.ui.adapter.viewholder.BaseViewHolder

class ConversationSubjectViewHolder(
        parent: ViewGroup
) : BaseViewHolder(parent, R.layout.row_conversation_subject) {
    fun bind(message: String) {
        // The view is looked up on each bind. The safe call skips the update if the layout has no
        // such view.
        itemView.findViewById<TextView>(R.id.tvSubject)?.text = message
    }
}
