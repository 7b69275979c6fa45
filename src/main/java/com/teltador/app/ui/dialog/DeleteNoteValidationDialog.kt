/*
 * Asks the user to confirm deleting one note, then removes it through the repository off the main
 * thread, runs the callback and closes the dialog. The caller must set threadId and noteId before
 * the delete button is pressed.
 */
package com.teltador.app.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.teltador.app.R
import com.teltador.app.repository.NoteRepository
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.components.Button
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeleteNoteValidationDialog : DialogFragment() {

	companion object {
		private const val TAG = "[DeleteNoteValidationDialog]"
	}

	/**
	 * Runs on the background dispatcher after the delete, so a caller touching views has to switch
	 * threads itself.
	 */
	var callback: (() -> Unit)? = null

	var threadId: String? = null
	var noteId: String? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		return inflater.inflate(R.layout.dialog_delete_note, container, false)?.apply {
			findViewById<Button>(R.id.btnCancel).apply {
				setOnClickListener {
					dialog?.dismiss()
				}
			}
			findViewById<Button>(R.id.btnDelete).apply {
				setOnClickListener {
					deleteNote()
				}
			}
		}
	}

	override fun onResume() {
		(activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.DeleteNoteValidationDialog)
		super.onResume()
	}

	private fun deleteNote() = GlobalScope.launch(Dispatchers.Default) {
		// Local copies keep the null check valid for the smart cast; if either id is null, nothing
		// is deleted and the dialog stays open.
		val threadCopy = threadId
		val noteCopy = noteId
		if (threadCopy != null && noteCopy != null) {
			NoteRepository.instance.deleteNote(threadCopy, noteCopy)
			callback?.invoke()
			dialog?.dismiss()
		}
	}
}
