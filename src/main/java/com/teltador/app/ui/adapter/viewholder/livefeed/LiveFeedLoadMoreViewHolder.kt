/*
 * Load-more footer row that switches between an idle state and a loading state. When idle, the
 * icon and label are visible and the row is clickable; when loading, only the spinner shows and
 * clicks are off. A tap switches the row to loading and then calls the optional callback. Only
 * bindData returns the row to idle.
 */
package com.teltador.app.ui.adapter.viewholder.livefeed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.databinding.RowLivefeedLoadMoreBinding

class LiveFeedLoadMoreViewHolder(
    parent: ViewGroup,
    private val mBinding: RowLivefeedLoadMoreBinding = RowLivefeedLoadMoreBinding.inflate(
        LayoutInflater.from(parent.context),
        parent,
        false
    ),
    private val mOnClickListener: (() -> Unit)?
) : RecyclerView.ViewHolder(mBinding.root) {
    init {
        mBinding.root.setOnClickListener {
            loadMoreClicked()
        }
    }

    fun bindData() {
        with(mBinding) {
            root.isClickable = true
            imageLoadMore.visibility = View.VISIBLE
            textLoadMore.visibility = View.VISIBLE
            progressLoadMore.visibility = View.GONE
        }
    }

    private fun loadMoreClicked() {
        with(mBinding) {
            // Turning off clicks before calling the callback stops repeated taps from firing it
            // again while loading.
            root.isClickable = false
            imageLoadMore.visibility = View.GONE
            textLoadMore.visibility = View.GONE
            progressLoadMore.visibility = View.VISIBLE
        }

        mOnClickListener?.invoke()
    }
}
