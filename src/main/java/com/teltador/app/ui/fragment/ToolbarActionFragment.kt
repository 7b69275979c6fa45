/*
 * Shows an action toolbar for a selection of threads and turns its menu taps into ThreadActions
 * calls. setThreads stores the selection, marks any thread matching the current assignment as
 * shared and turns the options menu on or off. Settings and thread assignment arrive through
 * LiveData observers and are cached in lateinit fields. checkMenuVisibility reads those fields to
 * show or hide items on the main thread. Every action handler cancels mActionJob, then launches a
 * new job on the view model scope, and does nothing while snackbarManager is null; onPause cancels
 * any running job.
 */
package com.teltador.app.ui.fragment

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.features.ThreadActions
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.TeamMemberRepository
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.viewModel.ToolbarActionViewModel
import java.util.Formatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ToolbarActionFragment : Fragment() {
    companion object {
        private const val TAG = "[ToolbarActionFragment]"
    }

    /**
     * Obtained lazily and scoped to this fragment; every coroutine here runs on its
     * viewModelScope, which is not bound to the view lifecycle, so only the explicit cancels stop
     * a running action.
     */
    private val mToolbarActionViewModel: ToolbarActionViewModel by lazy {
        ViewModelProvider(this).get(ToolbarActionViewModel::class.java)
    }
    /**
     * Latest action coroutine; each handler cancels it before storing a new one, so a new tap
     * cancels the previous action.
     */
    private var mActionJob: Job? = null

    // region Variables

    var showAssignee = false
        set(value) {
            // Setting the flag re-evaluates the assignee row, which only changes in conversation
            // mode with exactly one thread.
            field = value
            updateAssigneeViewVisibility()
        }
    /**
     * Filled by the LiveData observers; readers check isInitialized first because nothing is set
     * until the first non-null value arrives.
     */
    private lateinit var mThreadAssignment: ThreadAssignment
    private lateinit var mSettings: Settings

    var isForConversation = false
    var snackbarManager: SnackbarManager? = null
    /**
     * Replaced as a whole by setThreads; list equality there skips repeated identical selections.
     */
    private var mThreads: List<Thread> = listOf()
    /**
     * Matched against the system TRASH label id to choose between delete and permanent delete, and
     * passed to archive as a one-element label list.
     */
    var mCurrentLabelId: String = ""
    var closeTheActionToolbar: (() -> Unit)? = null
    /**
     * Kept from onCreateOptionsMenu so checkMenuVisibility() can refresh visibility later without
     * a menu argument; stays null until the menu is first created.
     */
    private var mMenu: Menu? = null

    // endregion Variables

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The menu stays off until setThreads receives a non-empty list.
        setHasOptionsMenu(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_toolbar_action, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view?.findViewById<LinearLayout>(R.id.llAssignee)?.setOnClickListener { assignToSomeone() }
        view?.run {
            // Observers are bound to viewLifecycleOwner, so they stop delivering once the view is
            // destroyed.
            mToolbarActionViewModel.settingsLiveData.observe(viewLifecycleOwner) { settings ->
                onSettingsChange(settings)
            }
            mToolbarActionViewModel.threadAssignmentLiveData.observe(viewLifecycleOwner) { threadAssignment ->
                onThreadAssignmentChange(threadAssignment)
            }
        }
    }

    override fun onPause() {
        mActionJob?.cancel()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first removes every item already in the menu, so only this toolbar's items
        // remain after inflation.
        menu.clear()
        inflater.inflate(R.menu.menu_actions_toolbar, menu)
        // These four items use custom action views, so their taps reach the Icon listeners rather
        // than onOptionsItemSelected, which is why the when block there has no branches for them.
        menu.findItem(R.id.miDeletePerma)?.actionView?.findViewById<Icon>(R.id.iMenuIconDeletePerma)?.setOnClickListener { deletePermanentlyClicked() }
        menu.findItem(R.id.miShare)?.actionView?.findViewById<Icon>(R.id.iMenuIconShare)?.setOnClickListener { shareClicked() }
        menu.findItem(R.id.miArchive)?.actionView?.findViewById<Icon>(R.id.iMenuIconArchive)
            ?.setOnClickListener { archiveClicked() }

        menu.findItem(R.id.miDelete)?.actionView?.findViewById<Icon>(R.id.iMenuIconDelete)
            ?.setOnClickListener { deleteClicked() }

        updateMoreIconColor(menu)
        mMenu = menu
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Visibility is worked out on a background coroutine and applied later on the main thread,
        // not before this method returns.
        checkMenuVisibility(menu)
    }

    // region Settings

    private fun onSettingsChange(settings: Settings?): Job = mToolbarActionViewModel.viewModelScope.launch(Dispatchers.Default) {
        settings?.run {
            // Only stores the new value; the menu is re-evaluated the next time
            // checkMenuVisibility runs.
            if (!::mSettings.isInitialized || mSettings != this)
                mSettings = this
        }
    }

    // endregion Settings

    private fun onThreadAssignmentChange(threadAssignment: ThreadAssignment?): Job = mToolbarActionViewModel.viewModelScope.launch(Dispatchers.Default) {
        // A null assignment is ignored, and an equal one is skipped so the view is not rebuilt.
        threadAssignment?.let { threadAssignment ->
            if (!::mThreadAssignment.isInitialized || mThreadAssignment != threadAssignment) {
                mThreadAssignment = threadAssignment
                // Marks the assigned thread as shared; setThreads applies the same mark to lists
                // arriving later, so either order of arrival gives the same result.
                mThreads.firstOrNull { it.id == threadAssignment.threadId }
                    ?.isShared = true
                context?.run {
                    withContext(Dispatchers.Main) {

                        // With a picture URL the avatar is loaded through Helper.loadImage;
                        // without one the default avatar drawable is shown.
                        threadAssignment.assignee?.pictureUrl?.let {
                            Helper.loadImage(this@run, it, null,
                                view?.findViewById<ImageView>(R.id.ivAssigneeAvatar))
                        } ?: kotlin.run {
                            view?.findViewById<ImageView>(R.id.ivAssigneeAvatar)?.setImageDrawable(
                                    ContextCompat.getDrawable(requireContext(), R.drawable.default_avatar))
                        }

                        view?.findViewById<TextView>(R.id.tvAssigneeName)?.run {
                            val stringBuilder = StringBuilder()
                            val formatter = Formatter(stringBuilder, Locale.getDefault())
                            // The one format argument is the person_is_me string when the assignee
                            // email equals the Gapi user id, else the assignee first name, else
                            // the anyone string when there is no assignee or first name.
                            formatter.format(
                                getString(R.string.conversation_assign_to),
                                if (Gapi.instance.getUserId() == threadAssignment.assignee?.email) getString(R.string.person_is_me)
                                else threadAssignment.assignee?.firstName ?: getString(R.string.anyone))
                            text = formatter.toString()
                        }

                        // Run after isShared may have changed, so the row and menu reflect the new
                        // assignment.
                        updateAssigneeViewVisibility()
                    }
                }
            }

        }
    }

    private fun checkMenuVisibility(menu: Menu? = mMenu): Job = mToolbarActionViewModel.viewModelScope.launch(Dispatchers.Default) {
        // Returns without changes when no menu exists yet or settings have not arrived.
        if (menu == null || !::mSettings.isInitialized)
            return@launch
        val settings = mSettings
        // A null setting counts as disabled because of the == true comparison; the plan feature
        // must also be enabled.
        val snoozeEnabled = settings.firebaseSettings.snooze?.enabled?.value == true && Plan.featureEnable(Plan.FeatureName.SNOOZING)
        // Sharing also needs team members and a user for whom CurrentUser.isFRCUser() is false.
        val shareEnabled = settings.firebaseSettings.assignEmail?.enabled?.value == true &&
                Plan.featureEnable(Plan.FeatureName.ASSIGNMENT)
                && TeamMemberRepository.instance.haveTeamMembers()
                && !CurrentUser.isFRCUser()

        val isTrashLabel = mCurrentLabelId == Label.LabelSystem.TRASH.id
        // Only the first thread is checked, and only while showAssignee is true.
        val isThreadShared = showAssignee && (mThreads.firstOrNull()?.isShared == true)
        withContext(Dispatchers.Main) {
            // Example: in trash with an unshared thread, archive and delete-permanently show while
            // snooze, share and delete hide; outside trash with a shared thread and sharing
            // enabled, archive, miShare and delete hide and miShareItem shows.
            menu.findItem(R.id.miArchive)?.isVisible = !isThreadShared
            menu.findItem(R.id.miSnooze)?.isVisible = snoozeEnabled && !isTrashLabel
            menu.findItem(R.id.miShare)?.isVisible = shareEnabled && !isTrashLabel && !isThreadShared
            menu.findItem(R.id.miShareItem)?.isVisible = shareEnabled && !isTrashLabel && isThreadShared
            menu.findItem(R.id.miMarkAsRead)?.isVisible = !isForConversation
            menu.findItem(R.id.miMarkAsReadArchive)?.isVisible = !isForConversation
            menu.findItem(R.id.miDelete)?.isVisible = !(isTrashLabel || isThreadShared)
            menu.findItem(R.id.miDeletePerma)?.isVisible = isTrashLabel
            return@withContext
        }
    }

    private fun updateMoreIconColor(menu: Menu) {
        context?.run {
            val moreIconColor = ContextCompat.getColor(this, R.color.grey_light_75)
            val moreIcon = menu.findItem(R.id.miMore)
            // API 29 and later take a BlendModeColorFilter; older versions use the PorterDuff
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                moreIcon?.icon?.colorFilter = BlendModeColorFilter(moreIconColor, BlendMode.SRC_IN)
            else
                moreIcon?.icon?.setColorFilter(moreIconColor, PorterDuff.Mode.SRC_IN)
        }
    }

    fun setThreads(threads: List<Thread>): Job = mToolbarActionViewModel.viewModelScope.launch(Dispatchers.Default) {
        // An equal list is ignored, so the shared mark, view model id and count label are not
        // redone.
        if (mThreads == threads)
            return@launch
        // Reapplies the cached assignment to the new list, since Thread objects from a new list
        // carry no shared mark from earlier.
        if (::mThreadAssignment.isInitialized) {
            threads.firstOrNull { it.id == mThreadAssignment.threadId }
                ?.isShared = true
        }
        mThreads = threads
        // In conversation mode with a single thread its id is handed to the view model.
        if (isForConversation && mThreads.size == 1) {
            threads.firstOrNull()?.id?.let { mToolbarActionViewModel.setThreadId(it) }
        }
        withContext(Dispatchers.Main) {
            // An empty selection hides the menu entirely.
            setHasOptionsMenu(mThreads.isNotEmpty())
            if (isForConversation) {
                view?.findViewById<TextView>(R.id.tvNumberOfThreadsSelected)?.visibility = View.GONE
            } else {
                // List mode shows the selection size, e.g. three selected threads display "3";
                // conversation mode hides the count.
                view?.findViewById<TextView>(R.id.tvNumberOfThreadsSelected)?.visibility = View.VISIBLE
                view?.findViewById<TextView>(R.id.tvNumberOfThreadsSelected)?.text = mThreads.size.toString()
            }
        }
        // Set the thread id on presence fragment
        if (isAdded && isForConversation && mThreads.size == 1) {
            (childFragmentManager.findFragmentById(R.id.fragmentPresence) as? PresenceFragment)?.setThreadId(mThreads.firstOrNull()?.id)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Nothing is launched when the fragment is detached or snackbarManager is null; the method
        // always returns the superclass result.
        if (isAdded) {
            val fm = parentFragmentManager
            snackbarManager?.run {
                mActionJob?.cancel()
                mActionJob = mToolbarActionViewModel.viewModelScope.launch(Dispatchers.Default) {
                    when (item.itemId) {
                        R.id.miMarkAsRead -> {
                            ThreadActions.markAsRead(mThreads, this@run)
                            closeTheActionToolbar?.invoke()
                        }

                        R.id.miMarkAsReadArchive -> {
                            ThreadActions.readAndArchive(mThreads, this@run)
                            closeTheActionToolbar?.invoke()
                        }

                        R.id.miMarkAsUnRead -> {
                            ThreadActions.markAsUnRead(mThreads, this@run)
                            closeTheActionToolbar?.invoke()
                        }

                        R.id.miMoveTo -> {
                            // The toolbar is closed only from moveTo's completion callback.
                            ThreadActions.moveTo(
                                mThreads,
                                fm,
                                this@run
                            ) {
                                closeTheActionToolbar?.invoke()
                            }
                        }

                        // These two items delegate to the same handlers the action-view icons use.
                        R.id.miShareItem -> shareClicked()

                        R.id.miSnooze -> snoozeClicked()

                        else -> Logger.error(TAG, "[:onOptionsItemSelected] Which id : ${item.itemId}")
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun shareClicked() {
        if (isAdded) {
            val fm = parentFragmentManager
            snackbarManager?.run {
                mActionJob?.cancel()
                mActionJob = mToolbarActionViewModel.viewModelScope.launch(Dispatchers.Default) {
                    ThreadActions.share(mThreads, fm, this@run) {
                        // In conversation mode the toolbar stays open after sharing.
                        if (!isForConversation) {
                            closeTheActionToolbar?.invoke()
                        }
                    }
                }
            }
        }
    }

    private fun snoozeClicked() {
        if (isAdded) {
            val fm = parentFragmentManager
            snackbarManager?.run {
                mActionJob?.cancel()
                mActionJob = mToolbarActionViewModel.viewModelScope.launch(Dispatchers.Default) {
                    ThreadActions.snooze(mThreads, fm, this@run) {
                        closeTheActionToolbar?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Unlike the other handlers there is no isAdded check, since no fragment manager is needed.
     */
    private fun deleteClicked() {
        snackbarManager?.run {
            mActionJob?.cancel()
            mActionJob = mToolbarActionViewModel.viewModelScope.launch(Dispatchers.Default) {
                ThreadActions.delete(mThreads, this@run)
            }
            // The toolbar closes right after the job is launched, without waiting for the delete
            // to finish; archiveClicked does the same.
            closeTheActionToolbar?.invoke()
        }
    }

    private fun deletePermanentlyClicked() {
        if (isAdded) {
            val fm = parentFragmentManager
            snackbarManager?.run {
                mActionJob?.cancel()
                mActionJob = mToolbarActionViewModel.viewModelScope.launch(Dispatchers.Default) {
                    ThreadActions.deletePermanently(mThreads, fm, this@run) {
                        closeTheActionToolbar?.invoke()
                    }
                }
            }
        }
    }

    private fun archiveClicked() {
        snackbarManager?.run {
            mActionJob?.cancel()
            mActionJob = mToolbarActionViewModel.viewModelScope.launch(Dispatchers.Default) {
                // The current label is passed as the label list for archiving.
                ThreadActions.archive(mThreads, listOf(mCurrentLabelId), this@run)
            }
            closeTheActionToolbar?.invoke()
        }
    }

    private fun updateAssigneeViewVisibility() {
        // Outside conversation mode, or with any count other than one thread, neither the menu nor
        // the row is touched.
        if (isForConversation && mThreads.size == 1) {
            checkMenuVisibility()
            // The row shows only when showAssignee is set and the single thread is marked shared.
            view?.findViewById<LinearLayout>(R.id.llAssignee)?.visibility =
                if (showAssignee && (mThreads.firstOrNull()?.isShared == true))
                    View.VISIBLE
                else
                    View.GONE
        }
    }

    private fun assignToSomeone() {
        // Assignment applies only to a single conversation thread while the assignee row is
        // enabled.
        if(isAdded && isForConversation && showAssignee && mThreads.size == 1) {
            val thread = mThreads.firstOrNull() ?: return
            val fm = parentFragmentManager
            snackbarManager?.run {
                mActionJob?.cancel()
                mActionJob = mToolbarActionViewModel.viewModelScope.launch(Dispatchers.Default) {
                    ThreadActions.assign(thread, fm, this@run)
                }
            }
        }
    }
}
