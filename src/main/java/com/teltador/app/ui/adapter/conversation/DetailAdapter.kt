/*
 * Displays one row per Person, with the display name and an email line. The persons list is handed
 * to the base adapter's updateListFromData on Dispatchers.Default from init, in the base adapter's
 * scope. Binding reads each row back through getItemAtPosition.
 */
package com.teltador.app.ui.adapter.conversation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.Person
import com.teltador.app.helpers.extension.ifVisible
import com.teltador.app.helpers.extension.setVisibilityState
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DetailAdapter(persons: List<Person>) : BaseRecyclerViewAdapter() {

    private class DetailViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    init {
        scope.launch(Dispatchers.Default) {
            updateListFromData(persons)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_detail_person, parent, false)
        return DetailViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DetailViewHolder) {
            // Non-Person items are skipped, so that row keeps whatever text it was last bound
            // with; the email view's visibility is driven by whether the email differs from the
            // display name.
            val view = holder.view
            (getItemAtPosition(position) as? Person)?.let { person ->
                view.findViewById<TextView>(R.id.tvDetailDisplayName)?.text = person.displayName
                (view.findViewById<TextView>(R.id.tvDetailEmail))?.setVisibilityState(person.email != person.displayName)
                    ?.ifVisible { view.findViewById<TextView>(R.id.tvDetailEmail)?.text = person.email }
            }
        }
    }

    /**
     * Every row uses the same type, matching the single DetailViewHolder layout inflated above.
     */
    override fun getItemViewType(position: Int): Int = 0
}
