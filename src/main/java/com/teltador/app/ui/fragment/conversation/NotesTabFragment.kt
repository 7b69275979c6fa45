/*
 * Shows a conversation thread's notes in a list and lets the user type a note with @-mentions of
 * team members, which is then sent through NoteViewModel. onViewCreated wires the input, the send
 * icon and the empty-state view, gives the view model the thread id, observes three LiveData
 * streams and starts realtime notes. Each observer hands its data to a background coroutine that
 * refreshes the note adapter, the shared-with email list or the mention suggestions.
 * initializeView attaches the list adapter once, then updateVisibility chooses between loader,
 * list and empty view. Mentions picked from the dropdown feed mMentioned and mSharedWith, which
 * addNote reads when it creates a note.
 */
package com.teltador.app.ui.fragment.conversation

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.sharing.SharedEmailUser
import com.teltador.app.apis.model.user.Note
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.adapter.conversation.MentionAdapter
import com.teltador.app.ui.adapter.conversation.NoteAdapter
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.viewModel.conversation.NoteViewModel
import com.hendraanggrian.appcompat.widget.SocialAutoCompleteTextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements TextWatcher so that onTextChanged can make the send icon clickable only while the
 * input holds text.
 */
public class NotesTabFragment(threadId: String? = null) : TabFragment(threadId), TextWatcher {

  override var title: Int = R.string.tab_notes
  override val icon: Int = R.drawable.ic_comment_processing_outline

  /**
   * Lazy, so ViewModelProvider is first called when the view model is needed, scoped to this
   * fragment.
   */
  private val mNoteViewModel: NoteViewModel by lazy { ViewModelProvider(this).get(NoteViewModel::class.java) }

  /**
   * Passed unchanged to createNote; it stays empty unless a caller sets it.
   */
  var subject: String = ""

  /**
   * Emails the next note is shared with: replaced by the observed shared users and extended,
   * without duplicates, by each selected mention.
   */
  private var mSharedWith: MutableList<String> = mutableListOf()
  /**
   * Members mentioned since the last send; selecting the same member twice adds it twice; cleared
   * after createNote.
   */
  private val mMentioned: MutableList<TeamMember> = mutableListOf()
  private var mMentionAdapter: MentionAdapter? = null

  private val mNoteAdapter: NoteAdapter = NoteAdapter()

  /**
   * Last list seen, compared with each new one so the mention adapter is only refreshed on a
   * change.
   */
  private var mTeamMembers: List<TeamMember>? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_tab_notes, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<LinearLayout>(R.id.llTypeNote)?.setOnClickListener { openKeyboard() }
    requireView().findViewById<SocialAutoCompleteTextView>(R.id.sactvNote)?.addTextChangedListener(this)
    requireView().findViewById<SocialAutoCompleteTextView>(R.id.sactvNote)?.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
      teamMemberSelected(position)
    }
    requireView().findViewById<Icon>(R.id.iAddNote)?.setOnClickListener { addNote() }
    // The icon starts unclickable; onTextChanged enables it once the input is non-empty.
    requireView().findViewById<Icon>(R.id.iAddNote)?.isClickable = false
    requireView().findViewById<ScrollView>(R.id.svNoNotes)?.setOnClickListener { closeKeyboard() }
    // Returning true consumes every touch on the empty-state view, so it does not scroll.
    requireView().findViewById<ScrollView>(R.id.svNoNotes)?.setOnTouchListener { _, _ -> true }
    val threadId = mThreadId
    // Observers and realtime updates start only when a thread id was given to the constructor.
    if (this.view != null && threadId != null) {
      mNoteViewModel.setThreadId(threadId)
      mNoteViewModel.notesLiveData.observe(viewLifecycleOwner) { notesChange(it) }
      mNoteViewModel.sharedEmailUsersLiveData.observe(viewLifecycleOwner) { sharedEmailUsersChange(it) }
      mNoteViewModel.teamMembersLiveData.observe(viewLifecycleOwner) { teamMembersChange(it) }
      mNoteViewModel.startNoteRealtime(threadId)
    }
  }

  override fun onResume() {
    ((activity?.application) as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.NotesTabFragment)
    super.onResume()
  }

  override suspend fun loadData(threadId: String) {
    withContext(Dispatchers.Default) {
      // Thread ID is already set above, in onViewCreated.
    }
  }

  override suspend fun initializeView() {
    // isReady is true only while no adapter is attached and the fragment is added, so a second
    // call finds the adapter set and attaches nothing again.
    val isReady: Boolean =
      withContext(Dispatchers.Default) { !(requireView().findViewById<RecyclerView>(R.id.rvNotes)?.adapter != null || !isAdded) }

    if (isReady) {
      withContext(Dispatchers.Main) {
        mNoteAdapter.fragmentManager = parentFragmentManager
        requireView().findViewById<RecyclerView>(R.id.rvNotes)?.adapter = mNoteAdapter
        // Notes that arrived before the adapter was attached are scrolled to the newest one.
        if (!mNoteAdapter.isEmpty()) {
          scrollToLastNote()
        }

        context?.let {
          requireView().findViewById<RecyclerView>(R.id.rvNotes)?.layoutManager = RecyclerViewLinearLayout(it)
        }
      }
      updateMentionAdapter()
      updateVisibility()
    }
  }

  override fun onPause() {
    super.onPause()
    closeKeyboard()
  }

  /**
   * A null list is ignored. mViewIsUpdating stays true until the adapter's callback runs, so
   * updateVisibility keeps the loader up meanwhile.
   */
  private fun notesChange(notes: List<Note>?) = GlobalScope.launch(Dispatchers.Default) {
    notes?.let {
      count = it.size
      mViewIsUpdating = true
      mNoteAdapter.updateListFromData(it) {
        mViewIsUpdating = false
        scrollToLastNote()
      }
    }
  }

  /**
   * The last index is itemCount - 1; with 5 notes this scrolls to position 4.
   */
  private fun scrollToLastNote() = GlobalScope.launch(Dispatchers.Main) {
    requireView().findViewById<RecyclerView>(R.id.rvNotes)
      ?.layoutManager
      ?.scrollToPosition(mNoteAdapter.itemCount - 1)
  }

  /**
   * A null list maps to an empty one and so clears mSharedWith. The comparison is ordered, so the
   * same emails in a new order are still copied in.
   */
  private fun sharedEmailUsersChange(users: List<SharedEmailUser>?) = GlobalScope.launch(Dispatchers.Default) {
    users?.map { it.userEmail }.orEmpty().also {
      if (it != mSharedWith) {
        mSharedWith.clear()
        mSharedWith.addAll(it)
      }
    }
  }

  /**
   * Relies on List equality, and so on TeamMember's equals, to skip unchanged lists.
   */
  private fun teamMembersChange(teamMembers: List<TeamMember>?) = GlobalScope.launch(Dispatchers.Default) {
    if (teamMembers != mTeamMembers) {
      mTeamMembers = teamMembers
      updateMentionAdapter()
    }
  }

  private fun addNote() = GlobalScope.launch(Dispatchers.Default) {
    val threadId = mThreadId
    val context = context
    if (threadId == null || context == null) return@launch
    withContext(Dispatchers.Main) {
      // Disabled at once so a second tap cannot send twice while this coroutine runs.
      requireView().findViewById<Icon>(R.id.iAddNote)?.isClickable = false
    }

    // When the feature is not allowed, only a snackbar is shown; the typed text and pending
    // mentions are kept.
    if (!Plan.canUserFeature(Plan.FeatureName.NOTES)) {
      SnackbarManager(context, requireView().findViewById(R.id.rvNotes))
        .show(context.getString(R.string.credits_exhausted))
      return@launch
    }

    // The input is greyed and locked, with a spinner, while the note is created.
    withContext(Dispatchers.Main) {
      requireView().findViewById<SocialAutoCompleteTextView>(R.id.sactvNote)?.isEnabled = false
      requireView().findViewById<SocialAutoCompleteTextView>(R.id.sactvNote)?.setTextColor(ContextCompat.getColor(context, R.color.black_transparent_30))
      requireView().findViewById<ProgressBar>(R.id.pbAddNote)?.isIndeterminate = true
      requireView().findViewById<ProgressBar>(R.id.pbAddNote)?.visibility = View.VISIBLE
    }
    // The body is built from the mentions and the typed text; toList copies the sharing list so
    // later edits to mSharedWith do not reach this call.
    mNoteViewModel.createNote(threadId,
      Note.parseNoteBody(mMentioned, requireView().findViewById<SocialAutoCompleteTextView>(R.id.sactvNote).text.toString()),
      subject,
      mSharedWith.toList(),
      mMentioned.map { it.email })
    // Only mentions are reset; mSharedWith carries over to the next note.
    mMentioned.clear()
    withContext(Dispatchers.Main) {
      requireView().findViewById<SocialAutoCompleteTextView>(R.id.sactvNote)?.setTextColor(Color.BLACK)
      requireView().findViewById<SocialAutoCompleteTextView>(R.id.sactvNote)?.isEnabled = true
      // Clearing the text fires onTextChanged with empty text, which resets the icon to grey and
      // unclickable.
      requireView().findViewById<SocialAutoCompleteTextView>(R.id.sactvNote)?.text?.clear()
      requireView().findViewById<ProgressBar>(R.id.pbAddNote)?.isIndeterminate = false
      requireView().findViewById<ProgressBar>(R.id.pbAddNote)?.visibility = View.INVISIBLE
    }
  }

  /**
   * Does nothing until both a context and a member list exist; the adapter is built once, then
   * only given new lists.
   */
  private suspend fun updateMentionAdapter() = withContext(Dispatchers.Default) {
    val context = context
    val teamMembers = mTeamMembers
    if (context != null && teamMembers != null) {
      if (mMentionAdapter == null) {
        mMentionAdapter = MentionAdapter(context, teamMembers)
      } else {
        mTeamMembers?.let {
          mMentionAdapter?.updateList(it)
        }
      }

      // The adapter is set on the input again on the main thread after each refresh.
      withContext(Dispatchers.Main) { requireView().findViewById<SocialAutoCompleteTextView>(R.id.sactvNote)?.setMentionAdapter(mMentionAdapter) }
    }
  }

  /**
   * The loader is the default. It gives way only when an adapter is attached, no update is
   * running, and either mIsLoaded is set or notes exist. Example: adapter attached, not updating,
   * mIsLoaded false, 3 notes gives the list; 0 notes gives the loader.
   */
  override suspend fun updateVisibility() = withContext(Dispatchers.Default) {
    val hasData = !mNoteAdapter.isEmpty()
    var loaderVisibility: Int = View.VISIBLE
    var noDataVisibility: Int = View.GONE
    var dataVisibility: Int = View.GONE
    if (!(requireView().findViewById<RecyclerView>(R.id.rvNotes)?.adapter == null || mViewIsUpdating) && (mIsLoaded || hasData)) {
      loaderVisibility = View.GONE
      if (!hasData) {
        noDataVisibility = View.VISIBLE
      } else {
        dataVisibility = View.VISIBLE
      }
    }

    withContext(Dispatchers.Main) {
      requireView().findViewById<View>(R.id.llLoader)?.visibility = loaderVisibility
      requireView().findViewById<RecyclerView>(R.id.rvNotes)?.visibility = dataVisibility
      requireView().findViewById<ScrollView>(R.id.svNoNotes)?.visibility = noDataVisibility

    }
  }

  /**
   * position indexes the mention adapter's current items. The member's email joins the sharing
   * list once, but the member is appended to mMentioned on every pick.
   */
  private fun teamMemberSelected(position: Int) = GlobalScope.launch(Dispatchers.Default) {
    mMentionAdapter?.getItem(position)?.let {
      if (!mSharedWith.contains(it.email)) {
        mSharedWith.add(it.email)
      }
      mMentioned.add(it)
    }
  }

  /**
   * Focus is requested first so the keyboard opens for the note input.
   */
  private fun openKeyboard() = GlobalScope.launch(Dispatchers.Main) {
    context?.let {
      requireView().findViewById<SocialAutoCompleteTextView>(R.id.sactvNote)?.requestFocus()
      Helper.openKeyboard(it, requireView().findViewById(R.id.sactvNote))
    }
  }

  private fun closeKeyboard() = GlobalScope.launch(Dispatchers.Main) {
    // Hides the keyboard for whichever view currently has focus in the activity.
    context?.let { Helper.closeKeyboard(it, activity?.currentFocus?.windowToken) }
  }

  /**
   * p0 is the current text: any length above zero gives a white icon on a blue background that can
   * be clicked; empty or null text gives a grey, transparent, unclickable icon.
   */
  override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    context?.let {
      var mainIconColor = ContextCompat.getColor(it, R.color.grey_text)
      var clickable = false
      var backgroundColor = Color.TRANSPARENT
      if ((p0?.length ?: 0) > 0) {
        mainIconColor = Color.WHITE
        clickable = true
        backgroundColor = ContextCompat.getColor(it, R.color.blue_light)
      }
      requireView().findViewById<Icon>(R.id.iAddNote)?.iconColor = mainIconColor
      requireView().findViewById<Icon>(R.id.iAddNote)?.isClickable = clickable
      requireView().findViewById<Icon>(R.id.iAddNote)?.iconBackgroundColor = backgroundColor
    }
  }

  /**
   * Empty; TextWatcher requires this method and the one below.
   */
  override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
  }

  override fun afterTextChanged(p0: Editable?) {
  }

  companion object {

    private const val TAG = "[NotesTabFragment]"
  }
}
