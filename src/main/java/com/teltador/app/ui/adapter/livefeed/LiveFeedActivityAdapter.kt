/*
 * Adapts a mixed live-feed list to a RecyclerView with three row kinds: feed activities, a
 * load-more row and a no-more row. getItemViewType turns each item's class into an enum ordinal,
 * and onCreateViewHolder turns that ordinal back into the matching holder. Clicks on activity and
 * load-more rows go to callbacks that the owner registers through the two setters. The user passed
 * to updateListFromData is stored and handed to each activity row when it is bound.
 */
package com.teltador.app.ui.adapter.livefeed

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.livefeed.LiveFeedActivity
import com.teltador.app.apis.model.livefeed.LiveFeedActivityLoadMore
import com.teltador.app.apis.model.livefeed.LiveFeedActivityNoMore
import com.teltador.app.apis.model.user.User
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter
import com.teltador.app.ui.adapter.viewholder.livefeed.LiveFeedActivityViewHolder
import com.teltador.app.ui.adapter.viewholder.livefeed.LiveFeedLoadMoreViewHolder
import com.teltador.app.ui.adapter.viewholder.livefeed.LiveFeedNoMoreViewHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiveFeedActivityAdapter : BaseRecyclerViewAdapter() {

    /**
     * Set only by updateListFromData. While it is null, onBindViewHolder binds nothing, so a row
     * keeps any content it showed before.
     */
    private var mCurrentUser: User? = null
    /**
     * The holder lambdas read this field when a click happens, so a listener set after holders
     * exist still receives clicks.
     */
    private var mOnActivityClick: ((activity: LiveFeedActivity) -> Unit)? = null
    private var mOnLoadMoreClick: (() -> Unit)? = null

    /** Types of view allowed in this adapter */
    private enum class LiveFeedActivityItemViewTypes {
        ACTIVITY,
        LOAD_MORE,
        NO_MORE,
        /**
         * Used for items of any other class. Like NO_MORE, onCreateViewHolder falls to its else
         * branch and builds a LiveFeedNoMoreViewHolder for it.
         */
        NONE
    }

    /** Allows to set an on click listener */
    fun setOnActivityClickListener(callback: (activity: LiveFeedActivity) -> Unit) {
        mOnActivityClick = callback
    }

    /** Allows to set an on load more listener */
    fun setOnLoadMoreClickListener(callback: () -> Unit) {
        mOnLoadMoreClick = callback
    }

    /** Allows to update list from new data list */
    suspend fun updateListFromData(
        dataList: List<BaseListItem>,
        currentUser: User?,
        commitCallback: () -> Unit
    ) {
        // The user is stored on the Default dispatcher before the list and commit callback are
        // passed to the base-class overload.
        withContext(Dispatchers.Default) {
            mCurrentUser = currentUser
            updateListFromData(dataList, commitCallback)
        }
    }

    /** Allows to retrieve view type at position */
    override fun getItemViewType(position: Int): Int {
        // The ordinal serves as the view type int. Reordering the enum changes these values, but
        // both this method and onCreateViewHolder read the same ordinals.
        return when (getItemAtPosition(position)) {
            is LiveFeedActivity -> LiveFeedActivityItemViewTypes.ACTIVITY.ordinal
            is LiveFeedActivityLoadMore -> LiveFeedActivityItemViewTypes.LOAD_MORE.ordinal
            is LiveFeedActivityNoMore -> LiveFeedActivityItemViewTypes.NO_MORE.ordinal
            else -> LiveFeedActivityItemViewTypes.NONE.ordinal
        }
    }

    /** Allows to create a correct view holder in position of the given view type */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {

            LiveFeedActivityItemViewTypes.ACTIVITY.ordinal -> LiveFeedActivityViewHolder(
                parent
            ) { activity -> mOnActivityClick?.invoke(activity) }

            LiveFeedActivityItemViewTypes.LOAD_MORE.ordinal -> LiveFeedLoadMoreViewHolder(
                parent
            ) { mOnLoadMoreClick?.invoke() }

            else -> LiveFeedNoMoreViewHolder(parent)
        }
    }

    /** Allows to bind data to position and the view holder */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Check if parameters are null
        val item = getItemAtPosition(position)
        val currentUser = mCurrentUser

        if (item != null && currentUser != null) {

            // NoMore items and unknown items have no branch here and are left unbound. The as?
            // casts also skip binding when the holder type does not match the item.
            when (item) {
                is LiveFeedActivity -> (holder as? LiveFeedActivityViewHolder)?.bindData(
                    item,
                    currentUser
                )

                is LiveFeedActivityLoadMore -> (holder as? LiveFeedLoadMoreViewHolder)?.bindData()
            }
        }
    }

    /***** Statics elements */
    companion object {
        private const val TAG = "[LiveFeedActivityAdapter]"
    }
}
