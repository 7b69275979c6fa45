package com.teltador.app.ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class MessageDialog(val messageResId: Int) : DialogFragment() {
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// The builder needs the host activity; without one, creating the dialog throws.
		return activity?.let {
			val builder = AlertDialog.Builder(it)
			builder.setMessage(messageResId)
			builder.create()
		} ?: throw IllegalStateException("Activity cannot be null")
	}
}
