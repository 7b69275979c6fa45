/*
 * Shows a full-screen list of meetings from a view model so the user can pick one, and offers a
 * search toolbar that filters that list. The meetings arrive through LiveData, which is observed
 * once the dialog's activity is created. If exactly one meeting arrives, it is chosen at once.
 * Otherwise the adapter is filled and the search hint shows the count. Picking a meeting, or
 * cancelling with the close icon or the back key, calls the registered callback (with null on
 * cancel) and then dismisses the dialog. The isSearching flag decides whether the back key leaves
 * search mode or cancels the dialog.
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
import com.teltador.app.apis.model.compose.Meeting
import com.teltador.app.helpers.Helper.Companion.closeKeyboard
import com.teltador.app.helpers.Helper.Companion.openKeyboard
import com.teltador.app.helpers.Helper.Companion.setLightStatusBar
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.adapter.compose.MeetingAdapter
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.dialog.FullScreenDialogFragment
import com.teltador.app.ui.viewModel.compose.MeetingViewModel
import java.util.Formatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectMeetingDialog : FullScreenDialogFragment(), View.OnClickListener, TextWatcher, DialogInterface.OnKeyListener {
	companion object {
		private const val TAG = "[SelectMeetingDialog]"
	}

	/**
	 * Set by the toolbar switches and by text changes; onKey reads it to choose between leaving
	 * search and cancelling.
	 */
	private var isSearching = false
	/**
	 * Gets the chosen meeting, or null on cancel. It runs on Dispatchers.Default after a pick, but
	 * on the calling thread in cancel.
	 */
	private var mOnMeetingSelected: ((Meeting?) -> Unit)? = null
	fun onMeetingSelected(callback: (Meeting?) -> Unit) {
		mOnMeetingSelected = callback
	}

	private var mMeetingAdapter = MeetingAdapter()
	private val mMeetingViewModel by lazy {
		ViewModelProvider(this).get(MeetingViewModel::class.java)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		val window = dialog?.window
		window?.attributes?.windowAnimations = R.style.DialogAnimations
		setLightStatusBar(window)

		dialog?.setOnKeyListener(this)

		// Observing needs viewLifecycleOwner, which only exists once a view has been created, so
		// without a view nothing is observed.
		view ?: return

		mMeetingViewModel.meetingsLiveData.observe(viewLifecycleOwner, { meetings ->
			meetingsChange(meetings)
		})
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		super.onCreateView(inflater, container, savedInstanceState)
		val v = inflater.inflate(R.layout.dialog_select_meeting, container, false) ?: return null

		// The coroutine is posted to the main thread, so its view!! lookups run after this method
		// has returned the inflated layout.
		displayMainToolbar()

		v.findViewById<Icon>(R.id.iCloseMeeting)?.setOnClickListener(this)
		v.findViewById<Icon>(R.id.iSearchMeeting)?.setOnClickListener(this)
		v.findViewById<Icon>(R.id.iBack)?.setOnClickListener(this)

		v.findViewById<EditText>(R.id.etSearch)?.addTextChangedListener(this)

		mMeetingAdapter.onMeetingSelected { meeting ->
			meetingSelected(meeting)
		}

		v.findViewById<RecyclerView>(R.id.rvMeeting)?.layoutManager = RecyclerViewLinearLayout(v.context)
		// With no item animator, replacing or filtering the adapter's list changes the rows
		// without animation.
		v.findViewById<RecyclerView>(R.id.rvMeeting).itemAnimator = null
		v.findViewById<RecyclerView>(R.id.rvMeeting)?.adapter = mMeetingAdapter

		return v
	}

	override fun onResume() {
		(activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.SelectMeetingDialog)

		super.onResume()
	}

	/**
	 * The callback runs off the main thread; the dismiss is switched to Main because it touches
	 * the dialog's window.
	 */
	private fun meetingSelected(meeting: Meeting?) = GlobalScope.launch(Dispatchers.Default) {
		mOnMeetingSelected?.invoke(meeting)

		withContext(Dispatchers.Main) {
			dialog?.dismiss()
		}
	}

	private fun meetingsChange(meetings: List<Meeting>?) = GlobalScope.launch(Dispatchers.Default) {
		meetings ?: return@launch

		// A single meeting is picked right away
		if (meetings.size == 1) {
			meetingSelected(meetings.firstOrNull() ?: return@launch)
			return@launch
		}

		// With zero or several meetings, the full list goes to the adapter. For example, 3
		// meetings give the plural hint formatted with 3, while 0 falls to the singular hint.
		mMeetingAdapter.updateListFromData(meetings)

		updateSearchHint(meetings.size)
	}

	private suspend fun updateSearchHint(meetingsSize: Int) = withContext(Dispatchers.Default) {
		val searchHint = if (meetingsSize > 1) {
			// If the fragment has lost its context, the format string is empty, so the hint ends
			// up empty.
			Formatter(StringBuilder(), Locale.getDefault()).format(context?.getString(com.teltador.app.R.string.meeting_search_hint_plural) ?: "", meetingsSize).toString()
		} else {
			context?.getString(com.teltador.app.R.string.meeting_search_hint)
		}

		withContext(Dispatchers.Main) {
			view!!.findViewById<EditText>(R.id.etSearch)?.hint = searchHint
		}
	}

	/**
	 * Resetting the text here also fires onTextChanged, which re-runs the search with an empty
	 * string.
	 */
	private fun displayMainToolbar() = GlobalScope.launch(Dispatchers.Main) {
		isSearching = false

		view!!.findViewById<LinearLayout>(R.id.llMainToolbar)?.visibility = View.VISIBLE
		view!!.findViewById<LinearLayout>(R.id.llSearchToolbar)?.visibility = View.GONE

		view!!.findViewById<EditText>(R.id.etSearch)?.text?.clear()
		view!!.findViewById<EditText>(R.id.etSearch)?.clearFocus()

		context?.let { closeKeyboard(it, view!!.findViewById<EditText>(R.id.etSearch)?.windowToken) }
	}

	private fun displaySearchToolbar() = GlobalScope.launch(Dispatchers.Main) {
		isSearching = true

		view!!.findViewById<LinearLayout>(R.id.llMainToolbar)?.visibility = View.GONE
		view!!.findViewById<LinearLayout>(R.id.llSearchToolbar)?.visibility = View.VISIBLE

		view!!.findViewById<EditText>(R.id.etSearch)?.requestFocus()

		context?.let { openKeyboard(it, view!!.findViewById<EditText>(R.id.etSearch)) }
	}

	private fun cancel() {
		mOnMeetingSelected?.invoke(null)

		dialog?.dismiss()
	}

	override fun onClick(v: View?) {
		when (v?.id) {
			R.id.iSearchMeeting -> displaySearchToolbar()
			R.id.iCloseMeeting -> cancel()
			R.id.iBack -> displayMainToolbar()
			else -> {
			}
		}
	}

	/**
	 * Each keystroke launches its own background search. Because the text is trimmed, input of
	 * only spaces searches for an empty string and clears isSearching while the search toolbar
	 * stays open.
	 */
	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		GlobalScope.launch(Dispatchers.Default) {
			val text = s?.toString()?.trim() ?: ""

			mMeetingAdapter.search(text)

			isSearching = text.isNotEmpty()
		}
	}

	override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
		return when {
			// Handling only the key-up and returning true there keeps the dialog's own back
			// handling from also acting on that press.
			keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP -> {
				if (isSearching) {
					displayMainToolbar()
				} else {
					cancel()
				}
				true
			}
			else -> false
		}
	}

	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
	override fun afterTextChanged(s: Editable?) = Unit
}
