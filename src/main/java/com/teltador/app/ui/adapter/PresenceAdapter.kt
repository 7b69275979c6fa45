/*
 * Shows one row per presence entry, telling who is viewing or writing. onCreateViewHolder inflates
 * row_presence into a holder. onBindViewHolder reads a PresenceRealtime item from the base
 * adapter's list, picks a viewing or writing message, fills in the user's name, loads the avatar
 * and renders the text as HTML. The loader card's visibility follows the writing state.
 */
package com.teltador.app.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.PresenceRealtime
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.extension.setVisibilityState
import com.teltador.app.repository.PresenceRepository
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter
import java.util.Formatter
import java.util.Locale

class PresenceAdapter : BaseRecyclerViewAdapter() {
    private data class PresenceViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_presence, parent, false)
        return PresenceViewHolder(view)
    }

    /**
     * If the holder is not a PresenceViewHolder or the item is not a PresenceRealtime, binding
     * stops and the row keeps whatever it showed before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        (holder as? PresenceViewHolder)?.view?.let { view ->
            val item = getItemAtPosition(position) as? PresenceRealtime ?: return
            // Any action other than WRITING, including an unknown one, is shown as viewing.
            val isWriting = item.action == PresenceRepository.PresenceAction.WRITING.action
            val presenceText = view.context.run {
                if (isWriting) {
                    getString(R.string.presence_writing)
                } else {
                    getString(R.string.presence_viewing)
                }
            }

            // The chosen string is used as a format pattern, with userDisplayName, or userOrigin
            // when that is null, as its argument.
            val presenceHtml =
                Formatter(StringBuilder(), Locale.getDefault()).format(presenceText, item.userDisplayName ?: item.userOrigin).toString()

            view.context.run {
                Helper.loadImage(this, item.userPictureUrl, null, view.findViewById<ImageView>(R.id.ivUserAvatar))
            }

            view.findViewById<TextView>(R.id.tvPresence)?.apply {
                text = Helper.fromHtml(presenceHtml)
            }

            // This is set on every bind, so a recycled row does not keep the loader state of an
            // earlier item.
            view.findViewById<CardView>(R.id.cvPresenceLoader)?.apply {
                setVisibilityState(isWriting)
            }
        }
    }
}
