/*
 * Shows a full-screen dialog that lists Sequence items from SequenceViewModel and lets the user
 * pick one, with a toolbar that switches between a main mode and a search mode. Each list the view
 * model emits goes through sequencesChange into the adapter and the search hint. A tap in the
 * adapter goes through sequenceSelected to the registered callback, and then the dialog is
 * dismissed. The isSearching flag is shared by the toolbar switches, text changes and the back-key
 * handler. Closing the dialog or pressing back outside search passes null to the callback.
 */
package com.teltador.app.ui.dialog.compose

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
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.compose.Sequence
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.adapter.compose.SequenceAdapter
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.dialog.FullScreenDialogFragment
import com.teltador.app.ui.viewModel.compose.SequenceViewModel
import java.util.Formatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectSequenceDialog : FullScreenDialogFragment(), View.OnClickListener, TextWatcher, DialogInterface.OnKeyListener {

    /**
     * Set true by displaySearchToolbar and false by displayMainToolbar; onTextChanged also sets it
     * from whether the trimmed text is non-empty. onKey reads it to choose between leaving search
     * and cancelling.
     */
    var isSearching = false
    /**
     * Called with the chosen sequence, or with null from cancel; if it was never set, a selection
     * only dismisses the dialog.
     */
    private var sequenceCallback: ((Sequence?) -> Unit)? = null

    /**
     * Created lazily and scoped to this fragment, so the provider is first asked for it when
     * onActivityCreated starts observing.
     */
    private val mSequenceViewModel: SequenceViewModel by lazy {
        ViewModelProvider(this).get(SequenceViewModel::class.java)
    }

    var mSequenceAdapter = SequenceAdapter()

    fun onSequenceSelected(callback: (Sequence?) -> Unit) {
        sequenceCallback = callback
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val window = dialog?.window
        window?.let {
            it.attributes.windowAnimations = R.style.DialogAnimations
            Helper.setLightStatusBar(it)
        }

        dialog?.setOnKeyListener(this)

        // The observer is registered only when a view exists, because viewLifecycleOwner is tied
        // to that view.
        view?.let { _ ->
            mSequenceViewModel.sequenceLiveData.observe(viewLifecycleOwner) { list ->
                sequencesChange(list)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.dialog_select_sequence, container, false) ?: return null
        // The launched body is queued on the main dispatcher instead of running inline, so it runs
        // after onCreateView has returned; its view!! lookups depend on that.
        displayMainToolbar()

        val iClose = v.findViewById<Icon>(R.id.iClose)
        iClose?.setOnClickListener(this)

        val iSearch = v.findViewById<Icon>(R.id.iSearch)
        iSearch?.setOnClickListener(this)

        val iBack = v.findViewById<Icon>(R.id.iBack)
        iBack?.setOnClickListener(this)

        val etSearch = v.findViewById<EditText>(R.id.etSearch)
        etSearch?.addTextChangedListener(this)

        // Taps in the adapter go to sequenceSelected, which notifies the caller and closes the
        // dialog.
        mSequenceAdapter.onSequenceSelected { sequenceSelected(it) }

        v.findViewById<RecyclerView>(R.id.rvSequence)?.apply { layoutManager = RecyclerViewLinearLayout(v.context) }
        v.findViewById<RecyclerView>(R.id.rvSequence).itemAnimator = null
        v.findViewById<RecyclerView>(R.id.rvSequence)?.adapter = mSequenceAdapter

        return v
    }

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.SelectSequenceDialog)
        super.onResume()
    }

    /**
     * Runs on a background dispatcher; a null list is ignored and leaves the adapter and hint
     * unchanged.
     */
    private fun sequencesChange(sequences: List<Sequence>?) = GlobalScope.launch(Dispatchers.Default) {
        sequences ?: return@launch

        mSequenceAdapter.updateListFromData(sequences)
        updateSearchHint(sequences.size)
    }

    /**
     * The format string is filled with the count; if the hint holds one integer specifier and
     * there are 12 sequences, 12 appears in its place. With no context the format string is empty,
     * so the hint is empty. The view is only touched after switching to Main.
     */
    suspend fun updateSearchHint(sequenceSize: Int) = withContext(Dispatchers.Default) {
        val searchHint = Formatter(StringBuilder(), Locale.getDefault()).format(context?.getString(R.string.sequence_search_hint) ?: "", sequenceSize).toString()
        withContext(Dispatchers.Main) {
            view?.findViewById<EditText>(R.id.etSearch)?.hint = searchHint
        }
    }

    private fun sequenceSelected(sequence: Sequence) = GlobalScope.launch(Dispatchers.Default) {
        // This call finishes before the callback runs, so the caller receives the sequence after
        // it; the callback itself runs on the background thread.
        sequence.loadFullVariableIfNeeded()

        sequenceCallback?.invoke(sequence)
        withContext(Dispatchers.Main) {
            dialog?.dismiss()
        }
    }


    private fun displayMainToolbar() = GlobalScope.launch(Dispatchers.Main) {
        isSearching = false

        view!!.findViewById<LinearLayout>(R.id.llMainToolbar)?.visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.llSearchToolbar)?.visibility = View.GONE

        // An empty query clears the adapter filter. Clearing the text also fires onTextChanged,
        // which sets isSearching back to false.
        mSequenceAdapter.search("")
        view!!.findViewById<EditText>(R.id.etSearch)?.text?.clear()

        view!!.findViewById<EditText>(R.id.etSearch)?.clearFocus()

        context?.let {
            Helper.closeKeyboard(it, view!!.findViewById<EditText>(R.id.etSearch)?.windowToken)
        }
    }

    private fun displaySearchToolbar() = GlobalScope.launch(Dispatchers.Main) {
        isSearching = true

        view!!.findViewById<LinearLayout>(R.id.llMainToolbar)?.visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.llSearchToolbar)?.visibility = View.VISIBLE

        view!!.findViewById<EditText>(R.id.etSearch)?.requestFocus()

        context?.let {
            Helper.openKeyboard(it, view!!.findViewById<EditText>(R.id.etSearch)!!)
        }
    }

    /**
     * Reached from the close icon and from the back key when not searching.
     */
    private fun cancel() {
        sequenceCallback?.invoke(null)
        dialog?.dismiss()
    }

    // Callbacks
    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {
            R.id.iSearch -> displaySearchToolbar()
            R.id.iBack -> displayMainToolbar()
            R.id.iClose -> cancel()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        GlobalScope.launch(Dispatchers.Default) {
            // Surrounding whitespace is dropped, so "  ab " searches for "ab". Text made only of
            // spaces becomes empty and clears isSearching, so a later back press cancels the
            // dialog.
            val search = s?.toString()?.trim() ?: ""
            mSequenceAdapter.search(search)
            isSearching = search.isNotEmpty()
        }
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Acting only on ACTION_UP handles each press once instead of on both down and up.
        // Returning true consumes the key, so the dialog does not also run its own back dismissal.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            if (isSearching) {
                displayMainToolbar()
            } else {
                cancel()
            }
            return true
        }
        return false
    }

    companion object {
        private const val TAG = "[SelectSequenceDialog]"
    }
}
