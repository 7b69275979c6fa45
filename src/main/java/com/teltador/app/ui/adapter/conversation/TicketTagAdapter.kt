/*
 * Filters and shows a list of ticket tags plus a "create tag" entry. search lowercases the query
 * off the main thread and keeps the matching tags. getItemViewType maps each item class to an enum
 * ordinal, onCreateViewHolder builds the matching holder, and onBindViewHolder hands the item to
 * it. Both holder kinds receive ticketTagViewListener when they are created.
 */
package com.teltador.app.ui.adapter.conversation

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.apis.model.sharing.TicketTag
import com.teltador.app.apis.model.sharing.TicketTagCreate
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter
import com.teltador.app.ui.adapter.viewholder.conversation.TicketTagCreateViewHolder
import com.teltador.app.ui.adapter.viewholder.conversation.TicketTagViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

class TicketTagAdapter: BaseRecyclerViewAdapter() {

    /**
     * Reports to the base adapter that this list can be searched.
     */
    override val mCanPerformSearchOnList: Boolean
        get() = true

    /**
     * Runs the filter on Dispatchers.Default, so it must be called from a coroutine; the query
     * "Bug" becomes "bug" and keeps a tag named "Urgent bug".
     */
    suspend fun search(text: String): Unit = withContext(Dispatchers.Default) {
        val query = text.lowercase(Locale.getDefault())

        // The "create tag" entry always stays visible
        searchInItems(false) { item ->
            when(item) {
                is TicketTag -> item.name.lowercase(Locale.getDefault()).contains(query)
                is TicketTagCreate -> true
                else -> false
            }
        }
    }

    /**
     * An item that is neither a tag nor the create entry gets -1, and onCreateViewHolder still
     * builds a TicketTagViewHolder for it.
     */
    override fun getItemViewType(position: Int): Int {
        return when(val item = getItemAtPosition(position)) {
            is TicketTag -> TicketTagViewTypes.TICKET_TAG.ordinal
            is TicketTagCreate -> TicketTagViewTypes.CREATE.ordinal
            else -> -1
        }
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TicketTagViewTypes.CREATE.ordinal)
            TicketTagCreateViewHolder(parent, ticketTagViewListener)
        else
            TicketTagViewHolder(parent, ticketTagViewListener)
    }

    /**
     * A null item or a holder of the wrong kind is skipped, so that row stays unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getItemAtPosition(position)?.let { item ->
            when (item) {
                is TicketTag -> (holder as? TicketTagViewHolder)?.bind(item)
                is TicketTagCreate -> (holder as? TicketTagCreateViewHolder)?.bind(item.tagName)
                else -> Unit
            }
        }
    }

    // Region Adapter View Listener

    interface TicketTagViewListener {
        fun onTagClicked(tagName: String)
        fun onCreateTagClicked()
    }

    private enum class TicketTagViewTypes {
        TICKET_TAG, CREATE
    }

    /**
     * Holders copy this value only when they are created, so a later assignment reaches only
     * holders made after it.
     */
    var ticketTagViewListener: TicketTagViewListener? = null

    // endregion
}
