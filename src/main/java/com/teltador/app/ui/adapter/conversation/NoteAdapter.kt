/*
 * Renders notes as chat-style cards in a RecyclerView that uses one row layout for every item.
 * Each card's alignment, colour and long-press behaviour depend on whether the note's email equals
 * its userId. Long-pressing such a note asks displayDeleteDialog to show a confirmation dialog
 * through fragmentManager. The dialog's callback then removes that note from the adapter's list.
 */
package com.teltador.app.ui.adapter.conversation

import android.text.format.DateUtils
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.user.Note
import com.teltador.app.helpers.Helper
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter
import com.teltador.app.ui.dialog.DeleteNoteValidationDialog

import kotlinx.android.synthetic.main.row_note.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NoteAdapter : BaseRecyclerViewAdapter() {

    /**
     * Must be set by the owner before a long press can do anything, because displayDeleteDialog
     * returns early while it is null.
     */
    var fragmentManager: FragmentManager? = null

    override fun getItemViewType(position: Int): Int = 0

    class NoteViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_note, parent, false)
        return NoteViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A holder of another type or an item that is not a Note leaves the row unbound.
        val noteHolder = holder as? NoteViewHolder ?: return
        val view = noteHolder.view
        val note = getItemAtPosition(position) as? Note
        val context = view.context ?: return
        note ?: return

        // When true, the card is laid out right-to-left, shown grey and given long-press delete
        // listeners. Otherwise the card is blue and left-to-right, with no listeners.
        val isTeltadorNote = note.email == note.userId

        Helper.loadImage(context, note.pictureUrl, null, view.ivNoteSenderAvatar)
        view.tvNoteCreated?.text = Helper.formatDate(note.created, context, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_ALL)
        view.tvNoteBody?.text = note.formattedBody
        view.tvNoteBody?.let { Linkify.addLinks(it, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS or Linkify.MAP_ADDRESSES) }
        view.llNoteContainer?.layoutDirection = if (isTeltadorNote) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        // The first row gets 16dp of top padding and every later row gets 4dp, so only the top of
        // the list has extra space.
        val dif = if (position == 0) 16 else 4
        val sidePadding = Helper.intToDp(10, context)
        view.llNoteContainer?.setPadding(sidePadding, Helper.intToDp(dif, context), sidePadding, Helper.intToDp(4, context))
        view.tvNoteSender?.text = note.getDisplayName(context)
        var cardColor = ContextCompat.getColor(context, R.color.blue_note)
        if (isTeltadorNote) {
            cardColor = ContextCompat.getColor(context, R.color.grey_light_f1)
            view.llNoteContainer?.setOnLongClickListener {
                displayDeleteDialog(note)
                // Returning false reports the long press as not consumed.
                false
            }
            view.tvNoteBody?.setOnLongClickListener {
                displayDeleteDialog(note)
                false
            }
        } else {
            // Holders are recycled, so the listeners are cleared here. Without this, a row that
            // once showed a deletable note would keep that note's listener.
            view.llNoteContainer?.setOnLongClickListener(null)
            view.tvNoteBody?.setOnLongClickListener(null)
        }
        view.cvNote?.setCardBackgroundColor(cardColor)
        view.cvNoteCorner?.setCardBackgroundColor(cardColor)
    }

    /**
     * Runs on the main dispatcher through GlobalScope. The dialog appears only if fragmentManager
     * is set and the note's email also matches Gapi.currentUserId(). Passing the isTeltadorNote
     * check alone is not enough.
     */
    private fun displayDeleteDialog(note: Note) = GlobalScope.launch(Dispatchers.Main) {
        val manager = fragmentManager ?: return@launch
        if (note.email == Gapi.currentUserId()) {
            val newFragment = DeleteNoteValidationDialog()
            newFragment.threadId = note.threadId
            newFragment.noteId = note.noteId
            // The dialog's callback removes this same note from the adapter's list.
            newFragment.callback = {
                this@NoteAdapter.removeItem(note)
            }
            val transaction = manager.beginTransaction()
            newFragment.show(transaction, "delete_note_dialog")
        }
    }

    companion object {
        private const val TAG = "[NoteAdapter]"
    }
}
