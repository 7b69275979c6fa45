/*
 * Shows a full-screen list of labels that the user can browse, filter by search text and pick
 * from, with single or multiple selection. onCreateView inflates the layout and connects the
 * toolbar buttons, the search field and the RecyclerView to a LabelListAdapter seeded with
 * previousCheckedLabelIds. onViewCreated limits the view model to six label types and passes each
 * list it emits to the adapter. Search text goes to the view model's search, and its results come
 * back through the same observed LiveData. Subclasses supply titleId, isMultiSelection and
 * labelClicked, and the adapter's checked IDs go to the onExit callback whenever the fragment
 * pauses.
 */
package com.teltador.app.ui.dialog.labels

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.label.Label.LabelType
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.ui.adapter.LabelListAdapter
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.dialog.FullScreenDialogFragment
import com.teltador.app.ui.viewModel.LabelListViewModel
import kotlinx.coroutines.Dispatchers.Default
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.launch

open class LabelListingDialog : FullScreenDialogFragment(), TextWatcher, DialogInterface.OnKeyListener {

    /**
     * Lazy, so the ViewModelProvider is first called on use, after the fragment is attached; the
     * view model is scoped to this fragment.
     */
    internal val mBulkLabelViewModel: LabelListViewModel by lazy {
        ViewModelProvider(this)[LabelListViewModel::class.java]
    }

    var mLabelListAdapter = LabelListAdapter()

    open val isMultiSelection = false
    /**
     * Subclasses must override this; while it is null onCreateView returns null and no view is
     * shown.
     */
    open val titleId: Int? = null
    private var onExit: ((List<String>) -> Unit)? = null
    private var isSearching = false

    /**
     * Read once in onCreateView and assigned to the adapter, so reassigning it after the view
     * exists does not reach the adapter.
     */
    var previousCheckedLabelIds: List<String> = listOf()

    /**
     * Ordinals, not enum values, are handed to the view model's setLabelTypes.
     */
    private val bulkTypesToDisplay: List<Int> = listOf(
        LabelType.SYSTEM.ordinal,
        LabelType.SHARED_INBOX.ordinal,
        LabelType.SHARED_LABELS.ordinal,
        LabelType.WORKSPACES.ordinal,
        LabelType.USER.ordinal,
        LabelType.LESS_IMPORTANT.ordinal
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Returns no view if the fragment has no context or no title resource.
        val context = context ?: return null
        val titleId = titleId ?: return null
        val dialogView = inflater.inflate(R.layout.dialog_move_to, container, false)
        val filterColor = ContextCompat.getColor(dialogView.context, R.color.grey_light_75)
        dialogView.findViewById<ImageButton>(R.id.btnCreateLabel)?.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN)
        dialogView.findViewById<TextView>(R.id.tvTitle)?.text = dialogView.context?.getString(titleId)

        dialogView.findViewById<Icon>(R.id.iClose)?.setOnClickListener {
            dialog?.dismiss()
        }
        dialogView.findViewById<Icon>(R.id.iBack)?.setOnClickListener {
            displayMainToolbar()
        }
        dialogView.findViewById<Icon>(R.id.iSearch)?.setOnClickListener {
            displaySearchToolbar()
        }

        dialogView.findViewById<LinearLayout>(R.id.llCreateLabel)?.setOnClickListener {
            openCreateLabelDialog()
        }

        dialogView.findViewById<EditText>(R.id.etSearch)?.addTextChangedListener(this)

        // Disables item animations for this list.
        dialogView.findViewById<RecyclerView>(R.id.rvMoveToLabels)?.itemAnimator = null
        dialogView.findViewById<RecyclerView>(R.id.rvMoveToLabels)?.layoutManager = RecyclerViewLinearLayout(context)

        mLabelListAdapter.also { adapter ->
            adapter.isMultiSelection = isMultiSelection
            // Pre-checks the labels the caller passed in before the first list arrives.
            adapter.mCheckedLabelIds = previousCheckedLabelIds
            dialogView.findViewById<RecyclerView>(R.id.rvMoveToLabels)?.adapter = adapter
            // Every row tap goes to labelClicked, which subclasses override to act on the choice.
            adapter.onClickListener {
                labelClicked(it)
            }
        }


        return dialogView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.also {
            it.attributes.windowAnimations = R.style.DialogAnimations
            Helper.setLightStatusBar(it)
        }
        dialog?.setOnKeyListener(this)

        // The types are set before the LiveData is observed; the observer is tied to the view
        // lifecycle, so it stops when the view is destroyed.
        mBulkLabelViewModel.setLabelTypes(bulkTypesToDisplay)
        mBulkLabelViewModel.labelListMediatorLiveData.observe(viewLifecycleOwner, { labels ->
            labelListChange(labels)
        })
    }

    fun onExit(callback: (List<String>) -> Unit) {
        onExit = callback
    }

    /**
     * Rebuilds the adapter's rows on the Default dispatcher in the view model's scope; a null list
     * is ignored.
     */
    private fun labelListChange(listData: List<BaseListItem>?) =
        mBulkLabelViewModel.viewModelScope.launch(Default) {
            if (listData != null) {
                mLabelListAdapter.updateListFromData(listData, context)
            }
        }

    /**
     * Leaves search mode: shows the main toolbar, hides the search bar, resets the search and
     * hides the keyboard.
     */
    private fun displayMainToolbar() = mBulkLabelViewModel.viewModelScope.launch(Main) {
        isSearching = false
        requireView().findViewById<LinearLayout>(R.id.llMainToolbar)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llSearchToolbar)?.visibility = View.GONE
        // Clearing the text also fires onTextChanged, so search with an empty string can run twice
        // here, once from the watcher and once below.
        requireView().findViewById<EditText>(R.id.etSearch)?.text?.clear()
        requireView().findViewById<EditText>(R.id.etSearch)?.clearFocus()
        context?.also { context ->
            mBulkLabelViewModel.search("", context)
            Helper.closeKeyboard(context, requireView().findViewById<EditText>(R.id.etSearch)?.windowToken)
        }
    }

    /**
     * Enters search mode and focuses the field so the keyboard can open on it.
     */
    private fun displaySearchToolbar() = mBulkLabelViewModel.viewModelScope.launch(Main) {
        isSearching = true
        requireView().findViewById<LinearLayout>(R.id.llMainToolbar)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llSearchToolbar)?.visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.etSearch)?.requestFocus()
        context?.also { context ->
            Helper.openKeyboard(context, requireView().findViewById<EditText>(R.id.etSearch))
        }
    }

    private fun openCreateLabelDialog() {
        // Guarded because parentFragmentManager cannot be used once the fragment is detached.
        if (isAdded) {
            val createLabelDialog = CreateLabelDialog().also {
                // A newly created label is marked checked in the adapter and then handled as if
                // the user had tapped it.
                it.callback = { createdLabel ->
                    mLabelListAdapter.toggleLabelChecked(createdLabel.labelId)
                    labelClicked(createdLabel)
                }
            }
            createLabelDialog.show(parentFragmentManager.beginTransaction(), "create_label_dialog")
        }
    }

    /**
     * Runs on the Default dispatcher; the base version does nothing.
     */
    open fun labelClicked(label: Label) = mBulkLabelViewModel.viewModelScope.launch(Default) {
        // No-op by default
    }

    override fun onPause() {
        super.onPause()
        // Sends the current checked IDs each time the fragment pauses, so the callback can run
        // more than once.
        onExit?.invoke(mLabelListAdapter.mCheckedLabelIds)
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Each edit searches with the whole current text; typing "wo" searches "w" and then "wo".
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        dialog?.context?.also { context ->
            mBulkLabelViewModel.search(s.toString(), context)
        }
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the back key's release counts, so the press and all other keys fall through with
        // false.
        val action = keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP
        if (action) {
            // While searching, back returns to the main toolbar instead of closing the dialog.
            if (isSearching) displayMainToolbar() else dialog?.dismiss()
        }

        return action
    }
}
