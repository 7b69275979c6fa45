package com.teltador.app.ui.adapter.viewholder.labels

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.label.BulkLabel
import com.teltador.app.helpers.extension.setVisibilityState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Header of a group of labels. A group that can expand (a shared inbox) shows an arrow; a tap
 * shows or hides its labels at once through onToggle, and onBulkClick stores the new state.
 */
class BulkLabelViewHolder(
    parent: ViewGroup,
    private val onBulkClick: (suspend (BulkLabel) -> Unit)?,
    private val onToggle: (BulkLabel) -> Unit
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.row_bulk_label, parent, false)) {

    private var mBulkLabel: BulkLabel? = null

    init {
        itemView.setOnClickListener {
            val bulkLabel = mBulkLabel ?: return@setOnClickListener
            // Plain group titles ignore taps.
            if (!bulkLabel.isExpandable) return@setOnClickListener

            onToggle(bulkLabel)
            onBulkClick?.let { callback ->
                GlobalScope.launch(Dispatchers.Default) { callback(bulkLabel) }
            }
        }
    }

    fun bind(bulkLabel: BulkLabel) {
        mBulkLabel = bulkLabel

        itemView.findViewById<TextView>(R.id.tvBulkLabelName)?.text =
            bulkLabel.computedName ?: bulkLabel.getDisplayName(itemView.context)

        itemView.findViewById<ImageView>(R.id.ivBulkLabelIcon)?.apply {
            setImageDrawable(bulkLabel.computedIcon)
            setVisibilityState(bulkLabel.computedIcon != null)
        }

        itemView.findViewById<ImageView>(R.id.ivBulkLabelExpand)?.apply {
            setImageResource(if (bulkLabel.isExpanded) R.drawable.ic_keyboard_arrow_up else R.drawable.ic_keyboard_arrow_down)
            setVisibilityState(bulkLabel.isExpandable)
        }
    }
}
