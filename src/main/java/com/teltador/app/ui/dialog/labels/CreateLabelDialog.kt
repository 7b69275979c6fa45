/*
 * Shows a full-screen dialog where the user types a name for a new label and confirms it with
 * Done. The dialog watches its own text field, so Done is grey and unclickable while the field is
 * empty and turns blue once text appears. Tapping Done starts a background coroutine that asks
 * LabelRepository to create the label, passes the result to callback and closes the dialog.
 */
package com.teltador.app.ui.dialog.labels

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.teltador.app.R
import com.teltador.app.apis.model.label.Label
import com.teltador.app.helpers.Helper
import com.teltador.app.repository.labels.LabelRepository
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.components.Button
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.dialog.FullScreenDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CreateLabelDialog() : FullScreenDialogFragment(), TextWatcher {

    companion object {
        private const val TAG = "[CreateLabelDialog]"
    }

    /**
     * Set this before Done is tapped. It is called from the Default-dispatcher coroutine, not the
     * main thread, and only when creation returns a non-null label.
     */
    var callback: ((Label) -> Unit)? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.apply {
            attributes.windowAnimations = R.style.DialogAnimations
            Helper.setLightStatusBar(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.dialog_create_label, container, false) ?: return null

        root.findViewById<Icon>(R.id.iClose)?.setOnClickListener { dialog?.dismiss() }
        root.findViewById<Button>(R.id.iDone)?.setOnClickListener {
            // Returning from the listener on an empty name means a tap does nothing, even if the
            // button is clickable.
            val labelName = root.findViewById<EditText>(R.id.etLabelName)
                    .text.toString()
                    .apply { if (length <= 0) return@setOnClickListener }

            createLabel(labelName)
        }
        // Done starts unclickable because the field starts empty, and onTextChanged changes this
        // once text is typed.
        root.findViewById<Button>(R.id.iDone)?.isClickable = false
        root.findViewById<EditText>(R.id.etLabelName)?.addTextChangedListener(this)

        return root
    }

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.CreateLabelDialog)
        super.onResume()
    }

    private fun createLabel(labelName: String) = GlobalScope.launch(Dispatchers.Default) {
        // Done is disabled on the main thread before the repository call, so repeated taps cannot
        // start a second creation. If the call returns null, the dialog stays open with Done
        // disabled until the text changes.
        withContext(Dispatchers.Main) { view?.findViewById<Button>(R.id.iDone)?.isClickable = false }

        LabelRepository.instance.createLabel(labelName)?.let {
            callback?.invoke(it)
            dialog?.dismiss()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        return
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val str = s.toString()
        // The context only guards against a detached fragment and supplies getColor. For example,
        // deleting the last character gives an empty string, so Done turns grey and unclickable.
        val dialog = context
        dialog?.apply {
            if (str.isEmpty()) {
                view?.findViewById<Button>(R.id.iDone)?.textColor = ContextCompat.getColor(this, R.color.black_transparent_30)
                view?.findViewById<Button>(R.id.iDone)?.isClickable = false
            } else {
                view?.findViewById<Button>(R.id.iDone)?.textColor = ContextCompat.getColor(this, R.color.blue_light)
                view?.findViewById<Button>(R.id.iDone)?.isClickable = true
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {
        return
    }
}
