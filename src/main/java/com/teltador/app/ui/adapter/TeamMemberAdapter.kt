/*
 * A RecyclerView adapter that shows team members as rows with an avatar, a name, an email and a
 * checkbox or radio button, and tracks which members are selected. Data enters through
 * updateListFromData, which keeps the TeamMember items in mTeamMembers and applies pre-selected
 * emails before passing the list to the base adapter. Taps go through selectTeamMember, which
 * toggles isSelected on the displayed items, rebuilds the list and then fires the onSelectMember
 * callback. getSelectedTeamMembers maps the selected displayed items back to entries in
 * mTeamMembers by identifier.
 */
package com.teltador.app.ui.adapter

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.helpers.Avatar
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.extension.toCopy
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TeamMemberAdapter: BaseRecyclerViewAdapter() {

    companion object {
        private const val TAG = "[TeamMemberAdapter]"
    }

    /**
     * Switches rows between radio buttons and checkboxes, and also changes whether pre-selected
     * emails stay locked or are applied only once.
     */
    var isSingleSelection = false
    private var onSelectMember: (() -> Unit)? = null

    /**
     * Emails to pre-select. In multi-selection mode, matching rows are shown checked and cannot be
     * changed.
     */
    private var mMembersAlreadySelected: List<String> = listOf()
    /**
     * The last full list passed to updateListFromData, which setTeamMemberSelected rebuilds from
     * and getSelectedTeamMembers returns objects from.
     */
    private var mTeamMembers: List<TeamMember> = listOf()

    override val mCanPerformSearchOnList = true

    enum class TeamMemberViewTypes {
        TEAM_MEMBER
    }

    //region Public functions
    fun onSelectMember(callback: () -> Unit) {
        onSelectMember = callback
    }

    override suspend fun updateListFromData(dataList: List<BaseListItem>) = withContext(Dispatchers.Default) {
        // Items that are not TeamMember are dropped, so the base adapter only ever holds team
        // members.
        mTeamMembers = dataList.filterIsInstance<TeamMember>()
        // This must run before super so the selection flags are already set on the items that get
        // displayed.
        checkTeamMembersAlreadySelected()
        super.updateListFromData(mTeamMembers)
    }

    suspend fun search(keyword: String) = withContext(Dispatchers.Default) {
        val searchKeyword = keyword.lowercase(Locale.getDefault())
        searchInItems(predicate = { item ->
            var found = false
            if (item is TeamMember) {
                if (item.email.lowercase(Locale.getDefault()).contains(searchKeyword) || item.displayName.lowercase(Locale.getDefault()).contains(searchKeyword)) {
                    found = true
                }
            }
            return@searchInItems found
        })
    }
    //endregion

    override fun getItemViewType(position: Int): Int = TeamMemberViewTypes.TEAM_MEMBER.ordinal
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_share_team_member, parent,false)
        return TeamMemberViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is TeamMemberViewHolder) {
            val teamMember = (getItemAtPosition(position) as? TeamMember)
            teamMember?.let {
                val v = holder.view
                // The generated avatar is used only as the placeholder while the photo loads.
                val avatarDefault = Avatar(it.email, it.displayName).build()
                // Rows are recycled, so a color filter left over from an earlier row is cleared.
                v.findViewById<ImageView>(R.id.ivTeamMember)?.colorFilter = null
                if (it.photoUrl?.isNotEmpty() == true) {
                    Helper.loadImage(v.context, it.photoUrl, BitmapDrawable(v.context.resources, avatarDefault), v.findViewById(R.id.ivTeamMember))
                }
                else {
                    v.findViewById<ImageView>(R.id.ivTeamMember)?.setImageDrawable(ContextCompat.getDrawable(v.context, R.drawable.default_avatar))
                }
                // The current user is detected by comparing email with Gapi.currentUserId(), and
                // that row shows the "me" string instead of the display name.
                v.findViewById<TextView>(R.id.tvTeamMemberDisplayName)?.text = if (it.email == Gapi.currentUserId()) v.context.getString(R.string.person_is_me) else it.displayName
                if (it.email.isNotEmpty()) {
                    v.findViewById<TextView>(R.id.tvTeamMemberEmail)?.text = it.email
                    v.findViewById<TextView>(R.id.tvTeamMemberEmail)?.visibility = View.VISIBLE
                }
                else {
                    v.findViewById<TextView>(R.id.tvTeamMemberEmail)?.visibility = View.GONE
                }

                // A member already selected in multi mode is locked: click listeners are removed
                // and the checkbox is forced checked and disabled.
                if (!isSingleSelection && mMembersAlreadySelected.contains(it.email)) {
                    v.findViewById<LinearLayout>(R.id.llShareItem)?.setOnClickListener(null)
                    val cbSelectedTeamMember = v.findViewById<CheckBox>(R.id.cbSelectedTeamMember)
                    cbSelectedTeamMember?.let { checkbox ->
                        checkbox.isChecked = true
                        checkbox.setOnClickListener(null)
                        checkbox.isClickable = false
                        checkbox.isEnabled = false
                    }
                }
                else {
                    val itemSelected: CompoundButton?
                    if (isSingleSelection) {
                        v.findViewById<CheckBox>(R.id.cbSelectedTeamMember)?.visibility = View.GONE
                        v.findViewById<RadioButton>(R.id.rbSelectedTeamMember)?.visibility = View.VISIBLE
                        itemSelected = v.findViewById<RadioButton>(R.id.rbSelectedTeamMember)
                    }
                    else {
                        v.findViewById<CheckBox>(R.id.cbSelectedTeamMember)?.visibility = View.VISIBLE
                        v.findViewById<RadioButton>(R.id.rbSelectedTeamMember)?.visibility = View.GONE
                        itemSelected = v.findViewById(R.id.cbSelectedTeamMember)
                    }
                    // Clickable and enabled are reset here because a recycled view may still be
                    // locked from the branch above.
                    itemSelected?.isChecked = it.isSelected
                    itemSelected?.isClickable = true
                    itemSelected?.isEnabled = true

                    // Tapping the whole row and tapping the control both toggle the same member.
                    v.findViewById<LinearLayout>(R.id.llShareItem)?.setOnClickListener { _ -> selectTeamMember(it) }
                    itemSelected?.setOnClickListener { _ -> selectTeamMember(it) }
                }
            }
        }
    }

    /**
     * The emails take effect through checkTeamMembersAlreadySelected. With updateAdapter false,
     * they apply only on the next updateListFromData.
     */
    suspend fun setTeamMemberSelected(emails: List<String>, updateAdapter: Boolean = true) = withContext(Dispatchers.Default) {
        mMembersAlreadySelected = emails
        if (updateAdapter) {
            updateListFromData(mTeamMembers)
        }
    }

    suspend fun getSelectedTeamMembers(): List<TeamMember> = withContext(Dispatchers.Default) {
        val copyItems = getItems().toCopy()
        val teamMembers = copyItems.filterIsInstance<TeamMember>()
        val selectedItems = teamMembers.filter { it.isSelected }
        // For example, if the displayed items are A (selected) and B, the result is the A object
        // held in mTeamMembers, matched by identifier.
        val teamMembersWithSelectedInMainList = mTeamMembers.filter { selectedItems.any { selectedItem -> selectedItem.identifier == it.identifier } }
        return@withContext teamMembersWithSelectedInMainList
    }

    //region Private functions
    private suspend fun checkTeamMembersAlreadySelected() = withContext(Dispatchers.Default) {
        // If either list is empty, the existing isSelected flags are left as they are.
        if (mMembersAlreadySelected.isNotEmpty() && mTeamMembers.isNotEmpty()) {
            // Members whose email is not listed are set to false, which overrides any earlier
            // taps.
            mTeamMembers.forEach { it.isSelected = mMembersAlreadySelected.contains(it.email) }
            if (isSingleSelection) {
                // In single mode the emails are applied once and then cleared, so later list
                // updates don't reset the user's choice.
                mMembersAlreadySelected = listOf()
            }
        }
    }

    /**
     * Runs on GlobalScope with Dispatchers.Default and returns the Job, so the click handler does
     * not wait for it.
     */
    private fun selectTeamMember(selectedTeamMember: TeamMember) = GlobalScope.launch(Dispatchers.Default) {
        val copyItems = getItems().toCopy()
        val teamMembers = copyItems.filterIsInstance<TeamMember>()
        val newListTeamMembers: MutableList<TeamMember> = mutableListOf()
        teamMembers.forEach {
            var teamMember = it
            // Matching uses TeamMember equality. Tapping an already selected member deselects it,
            // even in single mode.
            if (teamMember == selectedTeamMember) {
                teamMember.isSelected = !teamMember.isSelected
            }
            else if (isSingleSelection) {
                // For example, if A is selected and the user taps B in single mode, A becomes
                // false and B becomes true.
                teamMember.isSelected = false
            }
            newListTeamMembers.add(teamMember)
        }
        // The callback runs through the lambda passed to the base update, so it is invoked after
        // the list is rebuilt.
        updateListFromData(newListTeamMembers) { onSelectMember?.let { it() } }
    }
    //endregion

    class TeamMemberViewHolder(val view: View) : RecyclerView.ViewHolder(view)

}
