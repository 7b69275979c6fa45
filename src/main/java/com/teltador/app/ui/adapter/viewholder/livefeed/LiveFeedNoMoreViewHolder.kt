/*
 * Inert end-of-feed row that only inflates the no-more layout. It keeps no binding, sets no
 * listeners and has nothing to bind.
 */
package com.teltador.app.ui.adapter.viewholder.livefeed

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.databinding.RowLivefeedNoMoreBinding

class LiveFeedNoMoreViewHolder(
    parent: ViewGroup
) : RecyclerView.ViewHolder(
    RowLivefeedNoMoreBinding.inflate(
        LayoutInflater.from(parent.context),
        parent,
        false
    ).root
)
