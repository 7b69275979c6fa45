/*
 * A full-screen dialog lists template categories in an expandable list and reports the chosen
 * template, or null on cancel, through the callback registered with onTemplateSelected.
 * onCreateView wires the click, group-expand, child-click and text listeners, then
 * displayTemplates loads categories off the main thread and installs the adapter on the main
 * thread. The toolbar switches and typed queries keep isSearching up to date. That flag decides
 * whether several groups may stay open and whether the back key leaves search or cancels the
 * dialog.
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
import android.widget.ExpandableListView
import android.widget.LinearLayout
import com.teltador.app.R
import com.teltador.app.apis.model.compose.Template
import com.teltador.app.helpers.Helper
import com.teltador.app.repository.compose.TemplateRepository
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.adapter.compose.TemplateCategoriesAdapter
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.dialog.FullScreenDialogFragment
import java.util.Formatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectTemplateDialog() : FullScreenDialogFragment(), View.OnClickListener, TextWatcher, DialogInterface.OnKeyListener {

    companion object {
        private const val TAG = "[SelectTemplateDialog]"
    }

    var mAdapter: TemplateCategoriesAdapter? = null
    private var mTemplateCategories: List<Template.Companion.TemplateCategory>? = null
    private var onTemplateSelected: ((Template?) -> Unit)? = null
    var isSearching = false
    /**
     * Index of the group expanded most recently, or -1 before any group has been expanded; outside
     * search it lets the expand listener collapse the previous group.
     */
    private var lastExpandedGroup = -1

    /**
     * Replaces any earlier callback. Picks and cancels made before this is called are reported to
     * no one, because the invocations use a safe call.
     */
    fun onTemplateSelected(callback: (Template?) -> Unit) {
        onTemplateSelected = callback
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.apply {
            attributes.windowAnimations = R.style.DialogAnimations
            Helper.setLightStatusBar(this)
        }
        // Routes key events to onKey so the back key can leave search mode instead of closing the
        // dialog.
        dialog?.setOnKeyListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.dialog_select_template, container, false) ?: return null
        // Launched on the main dispatcher rather than run inline, so its requireView() calls run
        // after this method has returned the view.
        displayMainToolbar()
        view.findViewById<Icon>(R.id.iCloseTemplate)?.setOnClickListener(this)
        view.findViewById<Icon>(R.id.iSearchTemplate)?.setOnClickListener(this)
        view.findViewById<Icon>(R.id.iBack)?.setOnClickListener(this)
        view.findViewById<ExpandableListView>(R.id.elvTemplates)?.setOnGroupExpandListener {
            // For example, with group 2 open and no search active, expanding group 5 collapses
            // group 2 and stores 5. While searching, every expanded group stays open.
            if (lastExpandedGroup != -1 && it != lastExpandedGroup && !isSearching) view.findViewById<ExpandableListView>(R.id.elvTemplates).collapseGroup(lastExpandedGroup)
            lastExpandedGroup = it
        }
        view.findViewById<ExpandableListView>(R.id.elvTemplates)?.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
            val template = mAdapter?.getChild(groupPosition, childPosition)
            // A null child leaves the dialog open; otherwise the callback gets the template before
            // the dialog is dismissed.
            if (template == null) false
            else {
                onTemplateSelected?.invoke(template)
                dialog?.dismiss()
                false
            }
        }
        view.findViewById<EditText>(R.id.etSearch)?.addTextChangedListener(this)

        displayTemplates()
        return view
    }

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.SelectTemplateDialog)
        super.onResume()
    }

    private fun displayTemplates() = GlobalScope.launch(Dispatchers.Default) {
        // Categories are fetched once per dialog instance and reused on later calls; a null result
        // leaves the list empty and the hint unset.
        if (mTemplateCategories == null) mTemplateCategories = TemplateRepository.instance.getTemplateCategories()
        mTemplateCategories?.let {
            // The hint gets the total template count, so categories holding 4, 2 and 5 templates
            // pass 11 to the format string. Without a context the format string is empty.
            val hint = Formatter(StringBuilder(), Locale.getDefault())
                    .format(context?.getString(R.string.template_search_hint) ?: "", it.sumBy { cat -> cat.templates.size })
                    .toString()

            // The hint, adapter and list are views, so they are updated only on the main thread.
            withContext(Dispatchers.Main) {
                view?.findViewById<EditText>(R.id.etSearch)?.hint = hint
                mAdapter = TemplateCategoriesAdapter(it)
                view?.findViewById<ExpandableListView>(R.id.elvTemplates)?.setAdapter(mAdapter)
            }
        }
    }

    private fun displayMainToolbar() = GlobalScope.launch(Dispatchers.Main) {
        // Clearing the flag brings back single-group expansion and makes the back key cancel the
        // dialog.
        isSearching = false
        requireView().findViewById<LinearLayout>(R.id.llMainToolbar)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llSearchToolbar)?.visibility = View.GONE
        // Reset search
        mAdapter?.search("")
        // Clearing the text fires onTextChanged with an empty filter. The search toolbar is
        // already hidden by then, so isSearching stays false and all groups collapse.
        requireView().findViewById<EditText>(R.id.etSearch)?.text?.clear()
        requireView().findViewById<EditText>(R.id.etSearch)?.clearFocus()
        context?.let {
            Helper.closeKeyboard(it, requireView().findViewById<EditText>(R.id.etSearch)?.windowToken)
        }
    }

    private fun displaySearchToolbar() = GlobalScope.launch(Dispatchers.Main) {
        isSearching = true
        requireView().findViewById<LinearLayout>(R.id.llMainToolbar)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llSearchToolbar)?.visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.etSearch)?.requestFocus()
        context?.let {
            Helper.openKeyboard(it, requireView().findViewById<EditText>(R.id.etSearch))
        }
    }

    /**
     * Reads the group count in the background and expands each group on the main thread without
     * animation; does nothing if the adapter is not set yet.
     */
    internal fun expandAll() = GlobalScope.launch(Dispatchers.Default) {
        val adapter = mAdapter ?: return@launch
        for (i in 0 until adapter.groupCount) withContext(Dispatchers.Main) { requireView().findViewById<ExpandableListView>(R.id.elvTemplates)?.expandGroup(i, false) }
    }

    internal fun collapseAll() = GlobalScope.launch(Dispatchers.Default) {
        val adapter = mAdapter ?: return@launch
        for (i in 0 until adapter.groupCount) withContext(Dispatchers.Main) { requireView().findViewById<ExpandableListView>(R.id.elvTemplates)?.collapseGroup(i) }
    }

    /**
     * Reports null to the callback, so the caller can tell a cancel from a pick.
     */
    private fun cancel() {
        onTemplateSelected?.invoke(null)
        dialog?.dismiss()
    }

    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {
            R.id.iCloseTemplate -> cancel()
            R.id.iSearchTemplate -> displaySearchToolbar()
            R.id.iBack -> displayMainToolbar()
            else -> {}
        }
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
        // The toolbar's visibility is read here, on the calling thread, so the background
        // coroutine never touches a view directly.
        val searchToolbarShown = view?.findViewById<LinearLayout>(R.id.llSearchToolbar)?.visibility == View.VISIBLE
        GlobalScope.launch(Dispatchers.Default) {
            val filter = text?.toString()?.trim() ?: ""
            mAdapter?.search(filter)
            if (filter.isEmpty()) {
                // An erased query keeps isSearching true only while the search toolbar is still
                // shown, so back then returns to the main toolbar instead of cancelling.
                isSearching = searchToolbarShown
                collapseAll()
            } else {
                isSearching = true
                expandAll()
            }
        }
    }

    override fun afterTextChanged(p0: Editable?) {}

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the release of the back key is acted on and consumed. Every other event, including
        // the back key's press, returns false.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            if (isSearching) {
                displayMainToolbar()
            } else {
                cancel()
            }
            true
        } else false
    }
}
