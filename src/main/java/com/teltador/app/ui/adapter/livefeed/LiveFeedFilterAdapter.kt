package com.teltador.app.ui.adapter.livefeed

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TextView

import com.teltador.app.R
import com.teltador.app.apis.model.livefeed.LiveFeedFilterItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The LiveFeedFilterAdapter class is an adapter used to display the filter items
 */
class LiveFeedFilterAdapter(
    context: Context
) : ArrayAdapter<LiveFeedFilterItem>(context, R.layout.row_livefeed_filter) {

    private var mOnItemClickListener: ((LiveFeedFilterItem) -> Unit)? = null
    private var mItems: List<LiveFeedFilterItem> = emptyList()

    /***** Public methods *****/

    // Method called to define the on item click listener
    fun onItemClickListener(callback: (LiveFeedFilterItem) -> Unit) {
        mOnItemClickListener = callback
    }

    // Override this method to return the number of items to display
    override fun getCount(): Int {
        return mItems.size
    }

    // Override this method to return the item at the given position
    override fun getItem(position: Int): LiveFeedFilterItem? {
        // An out-of-range position yields null, and the drop-down row is then returned unbound.
        return mItems.getOrNull(position)
    }

    // Update the list of items to display
    suspend fun updateList(newItems: List<LiveFeedFilterItem>) {

        withContext(Dispatchers.Default) {

            // Check if the new list is different from the current one
            if (mItems != newItems) {
                // The list is swapped on the main thread with its notification, as the list view
                // reads it there; the comparison happens on Default.
                withContext(Dispatchers.Main) {
                    mItems = newItems
                    notifyDataSetChanged()
                }
            }
        }
    }

    /***** Override methods *****/

    // Override this method to return empty view to keep filter selected text hidden
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A fresh hidden view is built on every call and convertView is ignored.
        return View(context).apply { visibility = View.GONE }
    }

    // Override this method and return the row for the associated item
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

        // Instantiate the row if necessary
        val row = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.row_livefeed_filter, parent, false)

        // Get the element at the position and the views in the row
        val item = getItem(position)
        val textView = row.findViewById<View>(R.id.text_filter)
        val checkboxView = row.findViewById<View>(R.id.checkbox_filter)

        // Render the row if all views are not null
        if (item != null && textView != null && checkboxView != null) {

            // Set the linked element to the row
            (checkboxView as CheckBox).let { checkBox ->

                // Set the text to the filter
                (textView as TextView).text = item.text

                // Check if the item is a title
                if (item.isTitle) {

                    // Hide the checkbox, set a white background and remove the on click action
                    checkBox.visibility = View.GONE
                    // The background and listener are reset explicitly because this row may
                    // previously have been a checkable row.
                    row.setBackgroundColor(Color.WHITE)
                    row.setOnClickListener(null)

                } else {

                    // Display the checkbox, set the checked state, add the on click action and set the background
                    checkBox.apply {

                        visibility = View.VISIBLE
                        isChecked = item.isChecked

                        // Set the background
                        val typedValue = TypedValue()
                        // If the attribute doesn't resolve, resourceId stays 0, and
                        // setBackgroundResource(0) clears the background.
                        row.context?.theme?.resolveAttribute(
                            android.R.attr.selectableItemBackground,
                            typedValue, true
                        )

                        row.setBackgroundResource(typedValue.resourceId)
                        // The whole row handles the click. The checkbox only reflects a change
                        // once rows are re-rendered from item.isChecked.
                        row.setOnClickListener { mOnItemClickListener?.invoke(item) }
                    }
                }
            }
        }

        // Return the row
        return row
    }
}
