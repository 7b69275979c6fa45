/*
 * Base view holder that inflates the given row layout into a new item view without attaching it to
 * the parent, which RecyclerView requires.
 */
package com.teltador.app.ui.adapter.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(parent: ViewGroup, rowLayout: Int)  : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(rowLayout, parent, false)
)
