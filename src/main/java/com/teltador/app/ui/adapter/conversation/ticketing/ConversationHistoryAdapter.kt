/*
 * Shows a ticket's activity history. Each row is inflated from row_ticket_activity, and binding
 * fills the avatar, the description and the relative time from the TicketActivity at that
 * position.
 */
package com.teltador.app.ui.adapter.conversation.ticketing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.sharing.TicketActivity
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RelativeDate
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter

class ConversationHistoryAdapter : BaseRecyclerViewAdapter() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_ticket_activity, parent, false)
        return TicketActivityViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The row is left unbound if the holder, the context or the item is missing or of another
        // type.
        val holder = holder as? TicketActivityViewHolder
        val view = holder?.view ?: return
        val context = view.context
        val item = getItemAtPosition(position) as? TicketActivity
        if (context == null || item == null) return

        // Fall back to the default logo when there is no user picture to show
        if (item.triggerByUserPictureUrl.isNotEmpty() && item.shouldDisplayAvatar()) {
            Helper.loadImage(context, item.triggerByUserPictureUrl, null, view.findViewById(R.id.ivUserAvatar))
        } else {
            Helper.loadImage(context, "https://cdn.example/public/logos/logo-100.png", null, view.findViewById(R.id.ivUserAvatar))
        }

        // The description is built with the row's context and passed through Helper.fromHtml
        // before it is shown.
        view.findViewById<TextView>(R.id.tvDescription)?.text = Helper.fromHtml(item.buildDescription(context))
        // created is multiplied by 1000 before formatting, so a value of 60 reaches toRelative as
        // 60000.
        view.findViewById<TextView>(R.id.tvTime)?.text = RelativeDate.toRelative(context, item.created * 1000)
    }

    /**
     * Keeps the row view so that binding can look up its children by id.
     */
    private data class TicketActivityViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
