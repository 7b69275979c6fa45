/*
 * Dialog base class that sets the full-screen style in onCreate, before the dialog is built, so
 * every subclass inherits it.
 */
package com.teltador.app.ui.dialog

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.teltador.app.R

open class FullScreenDialogFragment : DialogFragment() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
	}
}
