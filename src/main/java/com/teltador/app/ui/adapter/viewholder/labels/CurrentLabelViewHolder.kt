package com.teltador.app.ui.adapter.viewholder.labels

import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.teltador.app.R
import com.teltador.app.apis.model.label.Label

/**
 * Row of the label whose threads are shown: a label row drawn highlighted.
 */
class CurrentLabelViewHolder(
    parent: ViewGroup,
    isMultiSelection: Boolean,
    onClick: (View, Label) -> Unit
) : LabelViewHolder(parent, isMultiSelection, onClick) {

    override fun bind(label: Label, isChecked: Boolean) {
        super.bind(label, isChecked)
        val highlight = ContextCompat.getColor(itemView.context, R.color.blue_light)

        itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.sky))
        itemView.findViewById<TextView>(R.id.tvLabelName)?.setTextColor(highlight)
        // A picture (the current user's, on "Mine") is left untinted.
        if (label.imageUrl.isNullOrEmpty()) {
            itemView.findViewById<ImageView>(R.id.ivLabelIcon)?.setColorFilter(highlight, PorterDuff.Mode.SRC_IN)
        }
    }
}
