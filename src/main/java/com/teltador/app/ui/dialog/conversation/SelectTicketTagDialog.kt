/*
 * Full-screen dialog for toggling tags on one conversation thread, and for creating a new tag from
 * the search text. Tags and the thread's assignment come from the view model as two LiveData
 * streams. Once both have values, onDataChange seeds the selection and updateList marks, orders
 * and extends the adapter's list. Taps and edits launch coroutines in the view model scope that
 * call the view model and then rebuild the list. No toggle or creation runs unless threadId was
 * set.
 */
package com.teltador.app.ui.dialog.conversation

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.sharing.TicketTag
import com.teltador.app.apis.model.sharing.TicketTagCreate
import com.teltador.app.databinding.DialogSelectTicketTagBinding
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.ui.adapter.conversation.TicketTagAdapter
import com.teltador.app.ui.dialog.FullScreenDialogFragment
import com.teltador.app.ui.viewModel.conversation.TicketTagViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The dialog is its own search TextWatcher and the adapter's listener, so every edit and tap is
 * handled in this class.
 */
class SelectTicketTagDialog : FullScreenDialogFragment(), TextWatcher,
    TicketTagAdapter.TicketTagViewListener {

    companion object {
        private val TAG = "[${SelectTicketTagDialog::class.java.simpleName}]"
    }

    private val mBinding: DialogSelectTicketTagBinding by lazy {
        DialogSelectTicketTagBinding.inflate(layoutInflater)
    }

    /**
     * Scoped to this fragment. Its viewModelScope runs the adapter's work and every tap and search
     * coroutine here, so that work is tied to the fragment rather than to its view.
     */
    private val mTicketTagViewModel by lazy {
        ViewModelProvider(this).get(TicketTagViewModel::class.java)
    }
    private val mTicketTagAdapter = TicketTagAdapter()
    var threadId: String? = null
    /**
     * Updated locally right after each assign or unassign call, so rows reflect a tap without
     * waiting for new data.
     */
    private var mSelectedTagNames: List<String> = emptyList()
    /**
     * The selection captured on first data. It only decides which tags sort to the top, so
     * toggling does not move rows while the dialog is open.
     */
    private var mOldSelectedTagNames: List<String> = emptyList()
    /**
     * Makes toggles read and write mSelectedTagNames one after another when taps come quickly.
     */
    private val mSelectionMutex = Mutex()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.run {
            attributes.windowAnimations = R.style.DialogAnimations
            Helper.setLightStatusBar(this)
        }

        mTicketTagViewModel.loadData()
        view?.run {
            // The view model learns the thread only if threadId was set before this point.
            threadId?.let(mTicketTagViewModel::setThreadId)
            // combine emits only after both LiveData flows have produced a value, then on every
            // change of either. Collection runs in the view's lifecycle scope.
            mTicketTagViewModel.ticketTagLiveData.asFlow()
                .combine(mTicketTagViewModel.threadAssignmentLiveData.asFlow(), ::onDataChange)
                .launchIn(viewLifecycleOwner.lifecycleScope)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mBinding.run {
            recyclerTags.layoutManager = RecyclerViewLinearLayout(root.context)
            recyclerTags.adapter = mTicketTagAdapter
            recyclerTags.itemAnimator = null
            editSearch.addTextChangedListener(this@SelectTicketTagDialog)
            iconClose.setOnClickListener {
                dismiss()
            }
            buttonClose.setOnClickListener {
                dismiss()
            }
            buttonDone.setOnClickListener {
                dismiss()
            }
        }
        // Work the adapter launches runs in the view model's scope, not the view's.
        mTicketTagAdapter.scope = mTicketTagViewModel.viewModelScope
        mTicketTagAdapter.ticketTagViewListener = this
        return mBinding.root
    }

    private suspend fun onDataChange(
        ticketTags: List<TicketTag>?,
        threadAssignment: ThreadAssignment?
    ) {
        withContext(Dispatchers.Default) {
            if (ticketTags != null && threadAssignment != null) {
                // Seeding runs only while both lists are empty, so later emissions keep local
                // changes. For example, assignment tags [a, b] make both lists [a, b]. If the
                // thread has no tags, seeding repeats on each emission with the same empty result.
                if (mSelectedTagNames.isEmpty() && mOldSelectedTagNames.isEmpty()) {
                    mSelectedTagNames =
                        threadAssignment.tags.map { it.name }
                    mOldSelectedTagNames = mSelectedTagNames
                }
                updateList(ticketTags)
            }
        }

    }

    /**
     * With no argument it uses the latest loaded tags.
     */
    private suspend fun updateList(ticketTags: List<TicketTag>? = mTicketTagViewModel.ticketTagLiveData.value) {
        withContext(Dispatchers.Default) {
            ticketTags?.run {
                forEach {
                    // Sets the flag directly on the shared TicketTag objects.
                    it.isSelected = mSelectedTagNames.contains(it.name)
                }
                val text = mBinding.editSearch.text?.toString()
                // Offer to create a tag when the search text matches no existing tag
                mTicketTagAdapter.updateListFromData(
                    sortedByDescending {
                        // Sorting on a boolean puts true first, and the stable sort keeps the
                        // existing order otherwise. For example, tags [x, a, y] with old [a]
                        // become [a, x, y].
                        mOldSelectedTagNames.contains(it.name)
                    } + listOfNotNull(
                        if (text.isNullOrEmpty() || any { it.name == text }) null else TicketTagCreate(
                            text
                        )
                    )
                )
            }
        }
    }

    private fun selectedTicketTag(tagName: String) = mTicketTagViewModel.viewModelScope.launch(
        Dispatchers.Default
    ) {
        mSelectionMutex.withLock {
            val threadId = threadId
            val selectedTicketTags = mSelectedTagNames
            var tempSelectedTicketTags = selectedTicketTags
            if (threadId != null && tempSelectedTicketTags != null) {
                // A name already selected is unassigned and removed; any other name is assigned
                // and appended.
                if (tempSelectedTicketTags.contains(tagName)) {
                    // unselected
                    mTicketTagViewModel.unTagConversation(threadId, tagName)
                    tempSelectedTicketTags = tempSelectedTicketTags.filter {
                        it != tagName
                    }

                } else {
                    // selected
                    mTicketTagViewModel.assignTicketTag(threadId, tagName)
                    tempSelectedTicketTags = tempSelectedTicketTags.plus(tagName)
                }
                mSelectedTagNames = tempSelectedTicketTags
                // Rebuilt inside the lock, so the list shown matches this toggle's result.
                updateList()
            }
        }
    }

    private fun createTicketTag() = mTicketTagViewModel.viewModelScope.launch(Dispatchers.Default) {
        val tagName = mBinding.editSearch.text?.toString()
        // Does nothing for empty text or a name already selected. Otherwise the name is marked
        // selected before the view model is asked to create and assign it.
        if (!tagName.isNullOrEmpty() && !mSelectedTagNames.contains(tagName)) {
            threadId?.let {
                mSelectedTagNames = mSelectedTagNames.plus(tagName)
                mTicketTagViewModel.createAndAssignTicketTag(it, tagName)
                updateList()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        mTicketTagViewModel.viewModelScope.launch(Dispatchers.Default) {
            // Filtering happens first, then updateList re-marks the rows and recomputes the create
            // entry from the same text.
            mTicketTagAdapter.search(mBinding.editSearch.text.toString())
            updateList()
        }
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun onTagClicked(tagName: String) {
        selectedTicketTag(tagName)
    }

    override fun onCreateTagClicked() {
        createTicketTag()
    }

}
