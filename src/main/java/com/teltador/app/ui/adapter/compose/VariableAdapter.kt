/*
 * Shows one editable text row per template custom variable and writes typed text straight back
 * into that variable's value, invoking a single registered callback after each change. Rows bind
 * by position against the constructor list. Each holder remembers its current watcher so the
 * watcher can be detached before the row is rebound. allVariableAreFilled reads the same objects
 * the watchers update.
 */
package com.teltador.app.ui.adapter.compose

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.helpers.Helper
import com.teltador.app.ui.dialog.compose.SelectCustomVariablesDialog.Companion.TemplateCustomVariable
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class VariableAdapter(val variables: List<TemplateCustomVariable>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG = "[VariableAdapter]"
    }

    /**
     * Single listener slot: calling onVariableChange again replaces the earlier callback.
     */
    private var onVariableChange: (() -> Unit)? = null
    fun onVariableChange(callback: () -> Unit) {
        onVariableChange = callback
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    /**
     * True only when every variable has a non-null, non-empty value; an empty list also yields
     * true.
     */
    fun allVariableAreFilled() : Boolean {
        return variables.all { !it.value.isNullOrEmpty() }
    }

    private class VariableViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The watcher currently attached to this row's edit text, kept so a later bind can detach
         * it.
         */
        var watcher: TextWatcher? = null
    }

    /**
     * Returns null for out-of-range positions, so onBindViewHolder leaves that row untouched.
     */
    private fun getVariable(position: Int) : TemplateCustomVariable? {
        return variables.getOrNull(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return VariableViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_variable, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is VariableViewHolder) {
            getVariable(position)?.also { variable ->
                holder.view.findViewById<TextInputLayout>(R.id.tilVariable).hint = Helper.ucFirst(variable.name)
                val editText = holder.view.findViewById<TextInputEditText>(R.id.tietVariable)
                // Detaching the old watcher first stops the setText below from writing into the
                // previously bound variable and firing the callback.
                holder.watcher?.let { editText.removeTextChangedListener(it) }
                // The new watcher is attached only after this call, so filling the field during
                // binding does not count as a user edit.
                editText.setText(variable.value)
                holder.watcher = object : TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {}

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // A null sequence keeps the old value; clearing the field stores "", which
                        // allVariableAreFilled treats as unfilled.
                        variable.value = s?.toString() ?: variable.value
                        onVariableChange?.invoke()
                    }
                }.also { editText.addTextChangedListener(it) }
            }
        }
    }

    override fun getItemCount() = variables.size
}
