/*
 * Renders the entries of a list preference as rows, each with a radio button, and reports taps
 * through a single callback. getView reuses or inflates a row, sets its text and checked state
 * from the item, and wires the row and its button to itemSelected. itemSelected forwards the
 * item's value to the callback registered through onItemSelected, and taps do nothing until one is
 * registered.
 */
package com.teltador.app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.teltador.app.R
import com.teltador.app.ui.components.preference.TeltadorListPreference

class TeltadorListPreferenceAdapter(context: Context, items: List<TeltadorListPreference.ListPreferenceItem>) : ArrayAdapter<TeltadorListPreference.ListPreferenceItem>(context, R.layout.row_list_preference_item, items) {

    companion object {
        private const val TAG = "[TeltadorListPreferenceAdapter]"
    }

    private val mInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
        (convertView ?: this@TeltadorListPreferenceAdapter.mInflater.inflate(R.layout.row_list_preference_item, parent, false)).apply {
            val item = getItem(position)
            item?.let {
                findViewById<TextView?>(R.id.tvItem)?.text = it.entry
                // The checked state only reflects isSelected at bind time, and a tap does not
                // change it here.
                findViewById<RadioButton?>(R.id.rbItem)?.isChecked = it.isSelected

                // Both the container and the radio button report the tap, so a hit anywhere on the
                // row counts.
                findViewById<LinearLayout?>(R.id.llItem)?.setOnClickListener {
                    this@TeltadorListPreferenceAdapter.itemSelected(item)
                }

                findViewById<RadioButton?>(R.id.rbItem)?.setOnClickListener {
                    this@TeltadorListPreferenceAdapter.itemSelected(item)
                }
            }
        }

    private fun itemSelected(item: TeltadorListPreference.ListPreferenceItem) {
        onItemSelected?.invoke(item.value)
    }


    /**
     * Holds one callback only, and a later registration replaces the earlier one.
     */
    private var onItemSelected: ((String) -> Unit)? = null
    fun onItemSelected(callback: (String) -> Unit) {
        onItemSelected = callback
    }
}
