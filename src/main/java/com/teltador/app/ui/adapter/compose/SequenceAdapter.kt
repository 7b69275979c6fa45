/*
 * Displays Sequence items in a RecyclerView, one row_template row per item showing the sequence
 * name. search narrows the items by a case-insensitive substring match on the name, off the main
 * thread. Row taps go to the callback registered with onSequenceSelected.
 */
package com.teltador.app.ui.adapter.compose

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.compose.Sequence
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SequenceAdapter : BaseRecyclerViewAdapter() {
    companion object {
        private const val TAG = "[SequenceAdapter]"
    }

    override val mCanPerformSearchOnList = true
    /**
     * Stays null until onSequenceSelected is called, and taps do nothing until then because the
     * call is null-safe.
     */
    private var onSequenceSelected: ((Sequence) -> Unit)? = null

    /**
     * There is one view type, so every row is the SequenceViewHolder built in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = 0

    fun onSequenceSelected(callback: (Sequence) -> Unit) {
        onSequenceSelected = callback
    }

    suspend fun search(str: String): Unit = withContext(Dispatchers.Default) {
        // Both the query and each name are lowercased with the default locale, so the match
        // ignores case; for example "fol" matches "Follow up".
        val formattedSearch = str.toLowerCase(Locale.getDefault())
        // Items that are not a Sequence fail through the ?: false fallback. An empty query matches
        // every Sequence, because contains("") is true.
        searchInItems { item ->
            (item as? Sequence)?.let { sequence ->
                val name = sequence.name.toLowerCase(Locale.getDefault())
                name.contains(formattedSearch)
            } ?: false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_template, parent, false)
        return SequenceViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SequenceViewHolder) {
            (getItemAtPosition(position) as? Sequence)?.let { sequence ->
                holder.view.apply {
                    findViewById<TextView>(R.id.tvTemplateName)?.text = sequence.name
                    // The listener reads the callback field when the row is clicked, so a callback
                    // registered after binding still fires.
                    setOnClickListener {
                        onSequenceSelected?.invoke(sequence)
                    }
                }
            }
        }
    }

    private class SequenceViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
