package com.teltador.app.ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class MessageDialog() : DialogFragment() {
	// Kept in the arguments, which the fragment manager gives back to the dialog it recreates.
	constructor(messageResId: Int) : this() { arguments = Bundle().apply { putInt("messageResId", messageResId) } }
	val messageResId: Int get() = requireArguments().getInt("messageResId")

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// The builder needs the host activity; without one, creating the dialog throws.
		return activity?.let {
			val builder = AlertDialog.Builder(it)
			builder.setMessage(messageResId)
			builder.create()
		} ?: throw IllegalStateException("Activity cannot be null")
	}
}
