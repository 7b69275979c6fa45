package com.teltador.app.ui.adapter.viewholder.labels

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.label.Label
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.extension.setVisibilityState
import com.teltador.app.repository.labels.LabelRepository

/**
 * Label row: icon, name, unread count, and a checkbox when several labels can be picked. A tap
 * hands the row and its label to onClick.
 */
open class LabelViewHolder(
    parent: ViewGroup,
    private val isMultiSelection: Boolean,
    private val onClick: (View, Label) -> Unit
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.row_label, parent, false)) {

    private var mLabel: Label? = null

    init {
        itemView.setOnClickListener { view -> mLabel?.let { onClick(view, it) } }
    }

    open fun bind(label: Label, isChecked: Boolean) {
        mLabel = label
        val context = itemView.context

        // The labels of a shared inbox sit indented under their group.
        itemView.setPaddingRelative(Helper.intToDp(if (label.isNested) 32 else 16, context), 0,
            itemView.paddingEnd, 0)

        itemView.findViewById<ImageView>(R.id.ivLabelIcon)?.let { icon ->
            if (!label.imageUrl.isNullOrEmpty()) {
                icon.clearColorFilter()
                Helper.loadImage(context, label.imageUrl, label.computedIcon, icon)
            } else {
                icon.setImageDrawable(label.computedIcon ?: ContextCompat.getDrawable(context, label.icon))
                // User labels keep their own colour; the others are grey.
                val color = if (label.type == Label.LabelType.USER.ordinal) label.computedIconColor else null
                icon.setColorFilter(color ?: ContextCompat.getColor(context, R.color.grey_light_75), PorterDuff.Mode.SRC_IN)
            }
        }

        itemView.findViewById<TextView>(R.id.tvLabelName)?.text = label.computedName ?: label.getDisplayName(context)

        // Some labels never show a counter (sent, closed, shared), whatever their count.
        val hideCounter = LabelRepository.hideCounterForLabelId.contains(label.labelId) ||
            LabelRepository.hideCounterForLabelName.contains(label.name)
        itemView.findViewById<TextView>(R.id.tvLabelCount)?.apply {
            text = label.unreadCount.toString()
            setVisibilityState(!hideCounter && label.unreadCount > 0)
        }

        itemView.findViewById<AppCompatCheckBox>(R.id.cbIsSelected)?.apply {
            setVisibilityState(isMultiSelection)
            this.isChecked = isChecked
        }
    }
}
