/*
 * Shows a preference whose value is picked from a full-screen list dialog. A click builds a
 * ListDialog, copies the title, entries, values and current summary into it, and shows it through
 * the caller-supplied fragmentManager. The dialog pairs entries with values into
 * ListPreferenceItem rows for the adapter, and a picked value is persisted before the dialog
 * closes. Binding dims the row when it is disabled and shows or hides the arrow.
 */
package com.teltador.app.ui.components.preference

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.teltador.app.R
import com.teltador.app.helpers.Helper
import com.teltador.app.ui.adapter.TeltadorListPreferenceAdapter
import com.teltador.app.ui.components.Icon

class TeltadorListPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    companion object {
        private const val DEFAULT_SUMMARY = "-"
    }

    /**
     * Must be set before a click; while it is null, clicking opens nothing.
     */
    var fragmentManager: FragmentManager? = null
    var entries: List<String> = emptyList()
    /**
     * Matched to entries by index.
     */
    var entryValues: List<String> = emptyList()
    var showRightArrow = true

    init {
        summary = DEFAULT_SUMMARY
    }

    override fun onClick() {
        super.onClick()
        fragmentManager?.let { manager ->
            val dialog = ListDialog()
            dialog.title = title.toString()
            dialog.entries = entries
            dialog.entryValues = entryValues
            // The summary text marks the current row, falling back to the persisted string only
            // when the summary is null.
            dialog.selectedValue = summary?.toString() ?: getPersistedString(DEFAULT_SUMMARY)
            // Registered before show so that onCreateView can hand it to the adapter.
            dialog.onItemSelected { selectedValue ->
                persistString(selectedValue)
                dialog.dialog?.dismiss()
            }
            dialog.show(manager, "teltador_list_preference_dialog")
        }
    }

    class ListDialog : DialogFragment() {

        var title: String = ""
        var entries: List<String> = emptyList()
        var entryValues: List<String> = emptyList()
        /**
         * Compared against entry labels, not entryValues.
         */
        var selectedValue: String? = null

        /**
         * Held only in memory, so it must be set on this instance before its view is created.
         */
        private var onItemSelected: ((String) -> Unit)? = null

        fun onItemSelected(callback: ((String) -> Unit)) {
            onItemSelected = callback
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The full-screen style must be set in onCreate, before the dialog is built.
            setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            dialog?.window?.let { window ->
                window.attributes.windowAnimations = R.style.DialogAnimations
                Helper.setLightStatusBar(window)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            super.onCreateView(inflater, container, savedInstanceState)
            val view = inflater.inflate(R.layout.dialog_teltador_list_preference, container, false) ?: return null

            val items = mutableListOf<ListPreferenceItem>()
            // Entries without a value at the same index are dropped, so three entries and two
            // values give two rows.
            entries.forEachIndexed { index, entry ->
                entryValues.getOrNull(index)?.let { value ->
                    val isSelected = entry == selectedValue
                    items.add(ListPreferenceItem(entry, value, isSelected))
                }
            }

            view.findViewById<TextView?>(R.id.tvDialogTitle)?.text = title
            view.findViewById<ListView?>(R.id.lvItems)?.run {
                val preferenceAdapter = TeltadorListPreferenceAdapter(view.context, items)
                // Passed on only if it was registered, before the adapter is attached.
                onItemSelected?.let { preferenceAdapter.onItemSelected(it) }
                adapter = preferenceAdapter
            }
            view.findViewById<Icon?>(R.id.iClose)?.setOnClickListener { dialog?.dismiss() }
            return view
        }
    }

    data class ListPreferenceItem(val entry: String, val value: String, val isSelected: Boolean)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        /**
         * Disabled rows are drawn at half opacity, arrow included; the arrow's visibility follows
         * showRightArrow.
         */
        val alpha = if (isEnabled) 1f else 0.5f
        holder.findViewById(android.R.id.summary)?.alpha = alpha
        holder.findViewById(android.R.id.title)?.alpha = alpha
        holder.findViewById(R.id.image_small_arrow)?.apply {
            this.alpha = alpha
            visibility = when {
                showRightArrow -> View.VISIBLE
                else -> View.GONE
            }
        }
    }
}
