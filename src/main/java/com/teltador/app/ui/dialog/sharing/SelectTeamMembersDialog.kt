/*
 * A full-screen dialog that lets the user pick team members from a searchable list and hands the
 * picks to a suspend callback. onViewCreated subscribes to the view model's team member LiveData,
 * and each emission runs teamMembersChange: it filters the list, may prepend an "anyone" entry,
 * loads it into the adapter and hides the progress bar. Selection changes in the adapter re-run
 * updateButtonColor, which turns the Done button on or off. The search toolbar and the Back key
 * share the mIsSearching flag. Done runs the callback with the selected members and then
 * dismisses.
 */
package com.teltador.app.ui.dialog.sharing

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.ui.adapter.TeamMemberAdapter
import com.teltador.app.ui.components.Button
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.dialog.FullScreenDialogFragment
import com.teltador.app.ui.viewModel.ShareViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class SelectTeamMembersDialog : FullScreenDialogFragment(), View.OnClickListener,
    TextWatcher, DialogInterface.OnKeyListener {
    /**
     * Holds the rows and their selection state; updateButtonColor and done both read the selection
     * from here.
     */
    protected val mTeamMemberAdapter = TeamMemberAdapter()

    protected val mShareViewModel by lazy { ViewModelProvider(this).get(ShareViewModel::class.java) }

    /**
     * Read once in onCreateView for both the header and the Done button, so a subclass must set it
     * before the view is created.
     */
    protected var title = R.string.share
    /**
     * When true, teamMembersChange puts a synthetic "anyone" entry at the top of every list it
     * builds.
     */
    protected var addAnyone = false
    /**
     * When false, the member whose email equals Gapi.currentUserId() is dropped from the list.
     */
    protected var allowMe = false
    /**
     * Called by done on Dispatchers.Default with the selected members; if it is null, done only
     * dismisses.
     */
    var callback: (suspend (teamMembers: List<TeamMember>) -> Unit)? = null
    var threads: List<Thread> = emptyList()
    /**
     * Set only by the two toolbar switches; onKey reads it to decide whether Back leaves search or
     * closes the dialog.
     */
    private var mIsSearching = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val window = dialog?.window

        window?.apply {
            attributes.windowAnimations = R.style.DialogAnimations

            // Light the status bar
            Helper.setLightStatusBar(this)
        }

        // Add listener to back pressed
        dialog?.setOnKeyListener(this)

        // Every emission rebuilds the whole list, and observing with viewLifecycleOwner stops
        // updates once the view is destroyed.
        mShareViewModel.teamMembersMediatorLiveData.observe(viewLifecycleOwner, { teamMembersChange(it) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val rootView = inflater.inflate(R.layout.dialog_share, container, false) ?: return null

        rootView.context?.let {
            rootView.findViewById<RecyclerView>(R.id.rvShareTeamMembers)
                ?.layoutManager = RecyclerViewLinearLayout(it)
        }

        val titleValue = getString(title)

        rootView.findViewById<TextView>(R.id.tvDialogTitle)?.text = titleValue
        rootView.findViewById<Button>(R.id.btnDone)?.text = titleValue
        rootView.findViewById<RecyclerView>(R.id.rvShareTeamMembers)?.itemAnimator = null
        rootView.findViewById<RecyclerView>(R.id.rvShareTeamMembers)?.adapter = mTeamMemberAdapter

        // The main-thread part of this coroutine can only run after onCreateView returns, so
        // requireView() already finds the inflated view; with the adapter still empty, Done starts
        // disabled.
        updateButtonColor()

        // Add onClick listener to back button
        rootView.findViewById<Icon>(R.id.iBack)?.setOnClickListener(this)

        // Add onClick listener to close button
        rootView.findViewById<Icon>(R.id.iClose)?.setOnClickListener(this)

        // Add onClick listener to search button
        rootView.findViewById<Icon>(R.id.iSearch)?.setOnClickListener(this)

        // Add onClick listener to close button
        rootView.findViewById<Button>(R.id.btnClose)
            ?.setOnClickListener(this)

        // Add onClick listener to done button
        rootView.findViewById<Button>(R.id.btnDone)
            ?.setOnClickListener(this)

        // Observe search changes
        rootView.findViewById<EditText>(R.id.etSearch)?.addTextChangedListener(this)

        // Observe team members selection changes
        mTeamMemberAdapter.onSelectMember { updateButtonColor() }

        return rootView
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Close button listener
            R.id.btnClose, R.id.iClose -> {
                cancel()
            }
            // Back button listener
            R.id.iBack -> {
                displayMainToolbar()
            }
            // Done button listener
            R.id.btnDone -> {
                done()
            }

            // Search button listener
            R.id.iSearch -> {
                displaySearchToolbar()
            }
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    /**
     * Each keystroke starts a new background search; earlier searches are not cancelled.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        mShareViewModel.viewModelScope.launch(Dispatchers.Default) {
            // A query of only whitespace trims to empty and shows the full list.
            val str = s?.toString()?.trim() ?: ""
            mTeamMemberAdapter.search(str)
        }
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-up of Back is acted on, and returning true consumes it; every other key
        // event returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
            if (mIsSearching) {
                displayMainToolbar()
            } else {
                cancel()
            }
            return true
        }
        return false
    }

    /**
     * Runs on a background dispatcher so the suspend callback does not block the UI; the dialog is
     * dismissed after the callback finishes.
     */
    protected open fun done() = mShareViewModel.viewModelScope.launch(Dispatchers.Default) {
        val callback = callback ?: kotlin.run {
            cancel()
            return@launch
        }

        val teamMembers = mTeamMemberAdapter.getSelectedTeamMembers()

        callback(teamMembers)

        cancel()
    }

    /**
     * Clearing the EditText also fires onTextChanged, which launches one more search for the empty
     * query after the direct search("") call.
     */
    private fun displayMainToolbar() = mShareViewModel.viewModelScope.launch(Dispatchers.Main) {
        mIsSearching = false
        requireView().findViewById<LinearLayout>(R.id.llMainToolbar)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llSearchToolbar)?.visibility = View.GONE

        // If there's a search do reset it
        mTeamMemberAdapter.search("")
        requireView().findViewById<EditText>(R.id.etSearch)?.text?.clear()
        requireView().findViewById<EditText>(R.id.etSearch)?.clearFocus()
        context?.let { Helper.closeKeyboard(it, requireView().findViewById<EditText>(R.id.etSearch)?.windowToken) }
    }

    private fun displaySearchToolbar() = mShareViewModel.viewModelScope.launch(Dispatchers.Main) {
        mIsSearching = true
        requireView().findViewById<LinearLayout>(R.id.llMainToolbar)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llSearchToolbar)?.visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.etSearch)?.requestFocus()
        context?.let { Helper.openKeyboard(it, requireView().findViewById(R.id.etSearch)) }
    }

    /**
     * The Done button is enabled only while at least one member is selected. For example, with 0
     * selected it is disabled and grey; once 1 member is selected it is enabled and blue.
     */
    private fun updateButtonColor() = mShareViewModel.viewModelScope.launch(Dispatchers.Default) {
        val teamMembers = mTeamMemberAdapter.getSelectedTeamMembers()

        if (teamMembers.isEmpty()) {
            withContext(Dispatchers.Main) {
                requireView().findViewById<Button>(R.id.btnDone)?.apply {
                    isClickable = false
                    isEnabled = false
                    textColor = ContextCompat.getColor(context, R.color.grey_light_75)
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                requireView().findViewById<Button>(R.id.btnDone)?.apply {
                    isClickable = true
                    isEnabled = true
                    textColor = ContextCompat.getColor(context, R.color.blue_light)
                }
            }
        }
    }

    private fun cancel() {
        dialog?.dismiss()
    }

    /**
     * Example: allowMe false, addAnyone true, three members including the current user, and none
     * selected. The current user is filtered out, the two remaining members are kept, and a
     * preselected "anyone" entry is inserted at index 0, so three rows reach the adapter.
     */
    private fun teamMembersChange(teamMembers: List<TeamMember>?) = mShareViewModel.viewModelScope.launch(Dispatchers.Default) {
        // A null emission returns early, so the progress bar stays visible until a non-null list
        // arrives.
        if (teamMembers == null) return@launch

        val me = Gapi.currentUserId()

        val filteredTeamMembers = teamMembers
            .filter { allowMe || it.email != me }
            .toMutableList()

        if (addAnyone) {
            // If the fragment has no context, getString is not reached and the list is shown
            // without the "anyone" entry.
            context?.getString(R.string.anyone)?.let { anyone ->
                TeamMember("", anyone, "", null, "")
                    .run {
                        // Preselect "anyone" when no other member is selected
                        if (filteredTeamMembers.all { !it.isSelected }) {
                            isSelected = true
                        }

                        // The synthetic entry has empty strings and a null field; only its label
                        // and its selection state are set here.
                        return@run this
                    }.also { filteredTeamMembers.add(0, it) }
            }
        }

        // The adapter receives a read-only copy, so the mutable list built here is not shared with
        // it.
        mTeamMemberAdapter.updateListFromData(filteredTeamMembers.toList())

        withContext(Dispatchers.Main) {
            // Switches to the main thread because view visibility must be changed on the UI
            // thread.
            requireView().findViewById<LinearLayout>(R.id.llProgressBar)?.visibility = View.GONE
        }
    }

    companion object {
        private const val TAG = "[SelectTeamMembersDialog]"
    }
}
