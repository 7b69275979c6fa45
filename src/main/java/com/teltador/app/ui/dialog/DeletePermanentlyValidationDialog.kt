/*
 * Confirms permanent deletion of a set of threads, with singular or counted wording in the prompt.
 * On confirm, a background coroutine deletes the threads' trashed messages by id, then the
 * threads, runs the suspend callback and dismisses the dialog on the main thread. Threads and
 * callback come only through the constructor, so a copy recreated by the fragment manager has an
 * empty list and no callback.
 */
package com.teltador.app.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.teltador.app.R
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.apis.model.thread.message.Message
import com.teltador.app.repository.thread.MessageRepository
import com.teltador.app.repository.thread.ThreadRepository
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.components.Button
import java.util.Formatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The defaults give the no-argument constructor that the fragment manager recreates it with.
class DeletePermanentlyValidationDialog(private val mThreads: List<Thread> = emptyList(),
										private val callback: (suspend () -> Unit)? = null
) : DialogFragment() {

	companion object {
		private const val TAG = "[DeletePermanentlyValidationDialog]"
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		return inflater.inflate(R.layout.dialog_delete_permanently_thread, container, false)?.apply {
			findViewById<TextView>(R.id.tvDeleteThread)?.apply {
				// Exactly one thread gets the fixed string; any other count, zero included, fills
				// the plural format, so 3 threads gives that text formatted with 3.
				text = if (mThreads.size == 1)
					context.getString(R.string.delete_thread)
				else
					Formatter(StringBuilder(), Locale.getDefault()).format(context.getString(R.string.delete_thread_plural),
						mThreads.size
					).toString()
			}
			findViewById<Button>(R.id.btnCancel)?.apply {
				setOnClickListener { _ ->
					dialog?.dismiss()
				}
			}
			findViewById<Button>(R.id.btnDelete)?.apply {
				setOnClickListener { _ ->
					deleteThreads()
				}
			}
		}
	}

	override fun onResume() {
		(activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.DeletePermanentlyValidationDialog)
		super.onResume()
	}

	// Removes the trashed messages of the threads first, then the threads themselves
	private fun deleteThreads() = GlobalScope.launch(Dispatchers.Default) {
		// Collects every selected thread's trashed messages into one list and passes only their
		// ids in a single call.
		MessageRepository.getInstance().deletePermanently(mThreads.fold(mutableListOf<Message>()) { acc, cur ->
			acc.apply {
				addAll(cur.messages.filter { it.isTrashed() })
			}
		}.map { it.id })
		ThreadRepository.instance.deleteThreads(mThreads)
		// The suspend callback runs on the background dispatcher and finishes before the dialog is
		// dismissed.
		callback?.invoke()
		withContext(Dispatchers.Main) {
			dialog?.dismiss()
		}
	}
}
