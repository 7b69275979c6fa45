/*
 * Shows team members as inflated account rows and narrows them by typed text. mTeamMembers holds
 * the full set and teamMembers the shown subset: updateList replaces both, the filter searches the
 * full set and publishes into the shown one, and getItem and getCount read only the shown list.
 */
package com.teltador.app.ui.adapter.conversation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.teltador.app.R
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.helpers.Helper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MentionAdapter(
        context: Context,
        private var mTeamMembers: List<TeamMember>
) : ArrayAdapter<TeamMember>(context, R.layout.row_account) {

    /**
     * Starts equal to the full set; later replaced by filter results or by updateList.
     */
    private var teamMembers = mTeamMembers
    private val mInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Update the list.
     *
     * @param newTeamMembers The new members.
     */
    suspend fun updateList(newTeamMembers: List<TeamMember>) {
        withContext(Dispatchers.Default) {
            // Lists are compared by equality, so an equal list skips both the assignment and the
            // refresh.
            if (mTeamMembers != newTeamMembers) {
                withContext(Dispatchers.Main) {
                    mTeamMembers = newTeamMembers
                    teamMembers = newTeamMembers
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun getItem(position: Int): TeamMember? {
        // Past the end this yields null instead of throwing, and getView then returns the row
        // unbound.
        return teamMembers.getOrNull(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View? = convertView
        // A recycled row is reused as is; only a missing one is inflated.
        if (view == null) {
            view = mInflater.inflate(R.layout.row_account, parent, false)
        }

        getItem(position)?.let {
            view?.findViewById<TextView>(R.id.tvDisplayName)?.text = it.displayName
            view?.findViewById<TextView>(R.id.tvEmail)?.text = it.email
            view?.findViewById<TextView>(R.id.tvEmail)?.visibility = View.VISIBLE
            Helper.printImageIn(it, view!!.context, view!!.findViewById(R.id.ivProfilePicture))
        }

        return view!!
    }

    override fun getCount(): Int {
        return teamMembers.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // A null constraint becomes the empty string, lowercased with the default locale
                // like the fields below.
                val constraintMap = constraint?.toString()?.toLowerCase(Locale.getDefault()) ?: ""
                val filteredMembers = mTeamMembers.filter {
                    // A null or empty constraint keeps every member; otherwise a case-insensitive
                    // substring in email or display name matches, so "an" keeps "Dana".
                    constraint == null || constraint.isEmpty() || it.email.toLowerCase(Locale.getDefault()).contains(constraintMap) || it.displayName.toLowerCase(Locale.getDefault()).contains(constraintMap)
                }

                return FilterResults().apply {
                    values = filteredMembers.toList()
                    count = filteredMembers.size
                }
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The update is launched on the main dispatcher rather than applied inside this
                // call.
                GlobalScope.launch(Dispatchers.Main) {
                    (results?.values as? List<*>)?.let {
                        // Entries that are not TeamMember are dropped.
                        teamMembers = it.filterIsInstance<TeamMember>()
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "[MentionAdapter]"
    }
}
