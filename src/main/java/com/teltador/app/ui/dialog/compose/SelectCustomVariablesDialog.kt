/*
 * Shows a full-screen dialog that lists a template's custom variables in a RecyclerView, lets the
 * user edit them through VariableAdapter, and reports the result to one callback. The caller must
 * set `variables` and the callback before the view is created, because onCreateView reads the list
 * only once to build the title and the adapter. Every edit in the adapter re-runs
 * updateButtonDone, which enables and colours the Done button only when every variable is filled.
 * Done passes on the edited list, while the close icon, the close button and the Back key all pass
 * null.
 */
package com.teltador.app.ui.dialog.compose

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.adapter.compose.VariableAdapter
import com.teltador.app.ui.components.Button
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.dialog.FullScreenDialogFragment
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A Dialog letting the user fill the custom variables of a template
 */
class SelectCustomVariablesDialog : FullScreenDialogFragment(), DialogInterface.OnKeyListener {

    companion object {
        private const val TAG = "[SelectCustomVariablesDialog]"

        /**
         * code and name are fixed at creation, and value starts as null and is the only field that
         * can change afterwards.
         */
        data class TemplateCustomVariable(
                val code: String,
                val name: String,
                var value: String? = null
        )
    }

    /**
     * Read only when the view is built, so assigning it later does not change what is shown. It is
     * also the fallback list for Done when there is no adapter.
     */
    var variables: List<TemplateCustomVariable> = emptyList()
    private var mAdapter: VariableAdapter? = null
    private var onVariablesSelected: ((List<TemplateCustomVariable>?) -> Unit)? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.let {
            it.attributes.windowAnimations = R.style.DialogAnimations
            Helper.setLightStatusBar(it)
        }
        // Routing keys to this fragment sends Back through onKey, so closing with Back still tells
        // the callback null.
        dialog?.setOnKeyListener(this)
    }

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.SelectCustomVariablesDialog)
        super.onResume()
    }

    /**
     * Set a listener which will be called once the user is done with the variables
     * @param callback : A anonymous fun receiving the filled variables, or null if the dialog was closed
     */
    fun onVariablesSelected(callback: (List<TemplateCustomVariable>?) -> Unit) {
        onVariablesSelected = callback
    }

    /**
     * Reports cancellation before closing. Done calls closeDialog directly instead, so the
     * callback fires only once per close.
     */
    private fun exit() {
        onVariablesSelected?.invoke(null)
        closeDialog()
    }

    private fun closeDialog() {
        context?.let {
            // The keyboard is hidden before dismissing, while the focused view still has a window
            // token.
            Helper.closeKeyboard(it, dialog?.currentFocus?.windowToken)
        }
        dialog?.dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.dialog_select_custom_variables, container, false)
                ?: return null
        val variableNumber = variables.count()
        root.findViewById<TextView>(R.id.tvDialogTitle)?.let {
            // For example, with 3 variables the plural string is formatted with 3 in the default
            // locale. With 1 or 0 variables, the singular string is used.
            it.text = if (variableNumber > 1) java.util.Formatter(StringBuilder(),
                                                                  Locale.getDefault()).format(root.context?.getString(R.string.template_variables_to_fill)
                                                                                                      ?: "", variableNumber).toString()
            else getString(R.string.template_fill_variable)
        }
        mAdapter = VariableAdapter(variables).apply {
            onVariableChange {
                updateButtonDone()
            }
        }
        root.findViewById<RecyclerView>(R.id.rvVariables)?.let {
            it.layoutManager = RecyclerViewLinearLayout(root.context)
        }
        root.findViewById<RecyclerView>(R.id.rvVariables)?.adapter = mAdapter

        root.findViewById<Icon?>(R.id.iClose)?.setOnClickListener { exit() }
        root.findViewById<Button?>(R.id.btnClose)?.setOnClickListener { exit() }
        root.findViewById<Button?>(R.id.btnDone)?.setOnClickListener {
            // Uses the original list if the adapter was never created.
            onVariablesSelected?.invoke(mAdapter?.variables ?: variables)
            closeDialog()
        }
        // Sets the starting state of the Done button before any edit has happened.
        updateButtonDone()
        return root
    }

    /**
     * Runs in GlobalScope, so it is not cancelled with the fragment. The null checks on context
     * and view make it do nothing once the fragment is detached or its view is gone.
     */
    private fun updateButtonDone(): Job = GlobalScope.launch(Dispatchers.Default) {
        context?.let { context ->
            val allFilled = mAdapter?.allVariableAreFilled() ?: false
            val color = if (allFilled) R.color.blue_light else R.color.grey_light_75
            withContext(Dispatchers.Main) {
                view?.findViewById<Button?>(R.id.btnDone)?.textColor = ContextCompat.getColor(context, color)
                // While any variable is unfilled, Done stays grey and ignores taps.
                view?.findViewById<Button?>(R.id.btnDone)?.isClickable = allFilled
            }
        }
    }


    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-up event calls exit, so one Back press closes the dialog once. Returning
        // true consumes that event, so the dialog's own Back handling does not run as well.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            exit()
            true
        } else false
    }
}
