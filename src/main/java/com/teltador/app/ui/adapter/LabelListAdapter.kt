/*
 * Feeds a RecyclerView with a mixed list of labels, bulk label groups, a navigation header and the
 * crash-report and terms rows, mapping each item kind to a view holder through the ordinals of
 * LabelItemViewTypes. Items are first prepared with a context on Dispatchers.Default and then
 * handed to the base adapter's list update. A label click flips its checkbox and records its id in
 * mCheckedLabelIds when multi-selection is on, then calls the registered callback. A bulk click
 * rebuilds the item list with that group's labels inserted after the bulk row or removed. Both
 * toggles run as GlobalScope coroutines.
 */
package com.teltador.app.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.NavBarHeader
import com.teltador.app.apis.model.label.BulkLabel
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.label.SendCrashReport
import com.teltador.app.apis.model.label.TermsAndPrivacy
import com.teltador.app.helpers.extension.toCopy
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter
import com.teltador.app.ui.adapter.viewholder.labels.BulkLabelViewHolder
import com.teltador.app.ui.adapter.viewholder.labels.CurrentLabelViewHolder
import com.teltador.app.ui.adapter.viewholder.labels.LabelViewHolder
import com.teltador.app.ui.adapter.viewholder.labels.NavBarHeaderViewHolder
import com.teltador.app.ui.adapter.viewholder.labels.SendCrashReportViewHolder
import com.teltador.app.ui.adapter.viewholder.labels.TermsAndPrivacyViewHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class LabelListAdapter : BaseRecyclerViewAdapter() {

    /**
     * Ordinals serve as the view type ints, so getItemViewType and onCreateViewHolder stay
     * consistent only while both read this same enum.
     */
    private enum class LabelItemViewTypes {
        NAV_BAR_HEADER,
        LABEL,
        CURRENT_LABEL,
        BULK_NAME,
        SEND_CRASH_REPORT,
        TERMS_AND_PRIVACY,
        NONE
    }

    companion object {
        private const val TAG = "[LabelListAdapter]"
    }

    /**
     * Passed into label holders when they are created, so existing holders keep the value they
     * were built with, while labelClicked reads the current value at click time.
     */
    var isMultiSelection = false
    /**
     * Always replaced with a new list rather than changed in place; onBindViewHolder reads it to
     * set each label's checked state.
     */
    var mCheckedLabelIds: List<String> = emptyList()

    private var onClickListener: ((Label) -> Unit)? = null
    private var onBulkClickListener: (suspend (BulkLabel) -> Unit)? = null

    fun onClickListener(callback: (Label) -> Unit) {
        onClickListener = callback
    }

    fun onBulkClickListener(callback: suspend (BulkLabel) -> Unit) {
        onBulkClickListener = callback
    }

    /**
     * With a null context the items skip initForAdapter and go straight to the base adapter's
     * update.
     */
    suspend fun updateListFromData(labelList: List<BaseListItem>, context: Context?) {
        withContext(Dispatchers.Default) {
            context?.let { ctx ->
                labelList.forEach {
                    if (it is Label) it.initForAdapter(ctx)
                    if (it is BulkLabel) it.initForAdapter(ctx)
                }
            }

            updateListFromData(labelList)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (val item = getItemAtPosition(position)) {
            is Label -> if (item.isCurrentLabel) LabelItemViewTypes.CURRENT_LABEL.ordinal else LabelItemViewTypes.LABEL.ordinal
            is BulkLabel -> LabelItemViewTypes.BULK_NAME.ordinal
            is NavBarHeader -> LabelItemViewTypes.NAV_BAR_HEADER.ordinal
            is SendCrashReport -> LabelItemViewTypes.SEND_CRASH_REPORT.ordinal
            is TermsAndPrivacy -> LabelItemViewTypes.TERMS_AND_PRIVACY.ordinal
            else -> LabelItemViewTypes.NONE.ordinal
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Anything not matched earlier, NONE included, gets a BulkLabelViewHolder, and
        // onBindViewHolder leaves that holder unbound unless the item really is a BulkLabel.
        return if (viewType == LabelItemViewTypes.LABEL.ordinal) LabelViewHolder(parent, isMultiSelection) { v, l -> labelClicked(v, l) }
        else if (viewType == LabelItemViewTypes.CURRENT_LABEL.ordinal) CurrentLabelViewHolder(parent, isMultiSelection) { v, l -> labelClicked(v, l) }
        else if (viewType == LabelItemViewTypes.NAV_BAR_HEADER.ordinal) NavBarHeaderViewHolder(parent)
        else if (viewType == LabelItemViewTypes.SEND_CRASH_REPORT.ordinal) SendCrashReportViewHolder(parent)
        else if (viewType == LabelItemViewTypes.TERMS_AND_PRIVACY.ordinal) TermsAndPrivacyViewHolder(parent)
        else BulkLabelViewHolder(parent, onBulkClickListener) {  toggleBulkLabels(it) }
    }

    /**
     * SendCrashReport and TermsAndPrivacy rows fall into the empty branch, so their holders get no
     * data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        getItemAtPosition(position)?.let { item ->
            when (item) {
                is Label -> {
                    if (holder is LabelViewHolder) { holder.bind(item, mCheckedLabelIds.contains(item.labelId)) }
                }

                is BulkLabel -> {
                    if (holder is BulkLabelViewHolder) { holder.bind(item) }
                }

                is NavBarHeader -> {
                    if (holder is NavBarHeaderViewHolder) { holder.bind(item) }
                }

                else -> { }
            }
        }
    }

    private fun labelClicked(view: View, label: Label) {
        if (isMultiSelection) {
            // Flips the checkbox on the clicked view at once; if the view has no cbIsSelected, the
            // safe call makes this do nothing.
            view.findViewById<AppCompatCheckBox>(R.id.cbIsSelected)?.isChecked = !(view.findViewById<AppCompatCheckBox>(R.id.cbIsSelected)?.isChecked ?: true)

            // Launched without waiting, so the callback below can run before mCheckedLabelIds
            // holds the change.
            toggleLabelChecked(label.labelId)
        }

        onClickListener?.invoke(label)
    }

    /**
     * Returns the launched Job and acts only for expandable groups.
     */
    private fun toggleBulkLabels(oldBulk: BulkLabel) = GlobalScope.launch(Dispatchers.Default) {
        if (oldBulk.isExpandable) {
            // 1. copy the current items without the labels of this bulk
            val currentItems: MutableList<BaseListItem> = this@LabelListAdapter.getItems().toCopy()
                .filter {
                    // Every label belonging to this group is always dropped first, so collapsing
                    // needs no further work: [Bulk(l1,l2), l1, l2, l3] becomes [Bulk, l3].
                    oldBulk.labels.none { label ->
                        (it as? Label)?.labelId == label.labelId
                    }
                }
                .toMutableList()

            // 2. get the instance saved in list
            val bulk = currentItems.find { it == oldBulk } as? BulkLabel

            if (bulk != null) {
                if (!bulk.isExpanded) {
                    // 3. find index of bulk
                    val index = currentItems.indexOfFirst {
                        // On a collapsed group [Bulk, l3] this gives 0, and inserting at 1 yields
                        // [Bulk, l1, l2, l3]; a result of -1 would insert at the start.
                        it is BulkLabel && it.sharedLabelId == bulk.sharedLabelId && it.displayName == bulk.displayName && it.nameResId == bulk.nameResId
                    }

                    // 4. insert labels just after the bulk label
                    currentItems.addAll(index + 1, bulk.labels)

                    // 5. update status
                    bulk.isExpanded = true
                } else {
                    bulk.isExpanded = false
                }

                updateListFromData(currentItems)
            }
        }
    }

    /**
     * Locking on the adapter keeps concurrent toggles from losing each other's copy-and-replace;
     * with ["a"], toggling "a" gives [] and toggling "b" gives ["a","b"]. Does nothing while
     * multi-selection is off.
     */
    fun toggleLabelChecked(labelId: String) = GlobalScope.launch(Dispatchers.Default) {
        if (isMultiSelection) synchronized(this@LabelListAdapter) {
            val clone = mCheckedLabelIds.toMutableList()

            if (mCheckedLabelIds.contains(labelId)) {
                clone.remove(labelId)
            } else {
                clone.add(labelId)
            }

            mCheckedLabelIds = clone.toList()
        }
    }
}
