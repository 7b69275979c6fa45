/*
 * Runs the home screen, which holds the thread list, a navigation drawer and three toolbars (main,
 * selected-threads actions, search), of which one is shown at a time. In onCreate it observes the
 * view model's LiveData, and each handler starts a GlobalScope coroutine on Dispatchers.Default
 * that switches to Main for view changes. Between onStart and onStop it is registered on EventBus,
 * where label selections, thread selections and debounced search text arrive. Each label selection
 * is pushed onto mLabelsVisited, and the back button walks that history before leaving the app.
 */
package com.teltador.app.ui.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.CurrentUser
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.label.SharedInboxLabelCount
import com.teltador.app.apis.model.user.User
import com.teltador.app.eventBus.navBar.SetCurrentLabelsEvent
import com.teltador.app.eventBus.threadList.SearchChangeEvent
import com.teltador.app.eventBus.threadList.SelectedThreadsChangeEvent
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.extension.startAnimatedActivity
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.activity.compose.ComposeActivity
import com.teltador.app.ui.activity.onboarding.OnboardingWelcomeActivity
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.fragment.ThreadListFragment
import com.teltador.app.ui.viewModel.HomeListViewModel
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.system.exitProcess

class HomeActivity : BaseActivity(), TextWatcher {
    companion object {
        private const val TAG = "[HomeActivity]"

        /**
         * Held in the companion, so it is shared by every instance and survives activity
         * recreation until onCreate clears it.
         */
        var mCurrentUser: CurrentUser? = null
    }

    private val mHomeViewModel by lazy { ViewModelProvider(this).get(HomeListViewModel::class.java) }
    /**
     * Pending debounced search post, cancelled and replaced on each keystroke.
     */
    private var mSearchJob: Job? = null
    /**
     * Stops checkOnBoarding from launching the onboarding screen twice; onResume clears it so the
     * check can pass again after returning.
     */
    private var mOnboardingIsDisplayed: Boolean = false
    /**
     * Labels on screen now; currentLabelsChange compares against it to skip repeated selections of
     * the same list.
     */
    private var mCurrentLabels: List<Label> = listOf()
    // History of the visited label selections, used to navigate back
    private val mLabelsVisited: MutableList<List<Label>> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the base class flags that login will open, the layout, listeners and observers are
        // all skipped.
        if (!willOpenLoginActivity) {
            setContentView(R.layout.activity_home)

            initNavigationDrawer()
            initActionBar()
            // Cleared so the first user the view model emits always counts as a change and
            // triggers the label and live-feed fetches.
            mCurrentUser = null
            fabNewEmails?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            fabNewEmails?.setOnClickListener { startAnimatedActivity(Intent(this, ComposeActivity::class.java)) }

            // Both toolbar setups look up views, so they must run after setContentView.
            initActionsToolbar()
            initSearchToolbar()

            with(mHomeViewModel) {
                currentUserLiveData.observe(this@HomeActivity, Observer { currentUser -> currentUserChange(currentUser) })
                usersLiveData.observe(this@HomeActivity, Observer { users -> usersChange(users) })
                unReadLiveFeedActivityLiveData.observe(this@HomeActivity, Observer { activity -> haveUnReadLiveFeedActivitiesChange(activity) })
                sharedInboxLabelCountsLiveData.observe(this@HomeActivity, Observer { labelsCount -> sharedInboxLabelCountsChange(labelsCount) })
            }
        }
    }

    override fun onResume() {
        (application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.HomeActivity)
        super.onResume()

        mOnboardingIsDisplayed = false
    }

    /**
     * Waits for the base offline handling to finish; on reconnect it then waits for the thread
     * list reset before fetching labels again.
     */
    override fun offlineStateChange(isOffline: Boolean) = GlobalScope.launch(Dispatchers.Default) {
        super.offlineStateChange(isOffline).join()

        if (!isOffline) {
            val threadListFragment = supportFragmentManager.findFragmentById(R.id.frgThreadList) as? ThreadListFragment
            threadListFragment?.resetProperties()?.join()
            mHomeViewModel.fetchLabels(false)
        }
    }

    private fun initNavigationDrawer() {
        dlMain?.let { dlMain ->
            dlMain.addDrawerListener(object : ActionBarDrawerToggle(this, dlMain, tbHomeActionBar as Toolbar, R.string.no_results, R.string.no_results) {
                override fun onDrawerOpened(drawerView: View) {
                    fabNewEmails?.hide()
                    super.onDrawerOpened(drawerView)
                }

                override fun onDrawerClosed(drawerView: View) {
                    fabNewEmails?.show()
                    super.onDrawerClosed(drawerView)
                }
            })
        }
    }

    private fun initActionBar() {
        setSupportActionBar(tbHomeActionBar as? Toolbar)
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayShowTitleEnabled(false)
            // setDisplayOptions replaces every display flag, leaving only the custom view enabled.
            actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM)
        }

        iHome?.setOnClickListener { _ -> dlMain?.openDrawer(GravityCompat.START) }
        iSearch?.setOnClickListener { _ -> displaySearchToolbar() }
        iLiveFeed?.setOnClickListener { _ -> openLiveFeed() }
    }

    private fun initActionsToolbar() {
        val actionsToolbar = supportFragmentManager.findFragmentById(R.id.frgToolbarAction)
        // The back icon lives inside the action-toolbar fragment's view; if the fragment or its
        // view does not exist yet, no listener is set.
        actionsToolbar?.let { toolbar -> toolbar.view?.findViewById<Icon>(R.id.iToolbarBack)?.setOnClickListener { _ -> closeActionToolbar() } }
    }

    private fun closeActionToolbar() {
        // This activity also receives the empty selection in selectedThreadsChange, which shows
        // the main toolbar and the compose button again.
        EventBus.getDefault().post(SelectedThreadsChangeEvent(listOf()))
        displayMainToolbar()
    }

    private fun initSearchToolbar() {
        iSearchBack.setOnClickListener {
            closeSearchToolbar()
            Helper.closeKeyboard(this@HomeActivity, etSearch?.windowToken)
        }

        etSearch?.addTextChangedListener(this)
    }

    private fun closeSearchToolbar() {
        displayMainToolbar()
        // Clearing non-empty text fires onTextChanged, so an empty search is posted after the
        // debounce delay.
        etSearch?.text?.clear()
    }

    /**
     * A null list is ignored. An empty list opens login. Otherwise, with no current user, a silent
     * login is tried with the first stored user. The onboarding check then gets the stored user
     * whose email matches the current user, or null, in which case it falls back to mCurrentUser.
     */
    private fun usersChange(users: List<User>?) = GlobalScope.launch(Dispatchers.Default) {
        users?.let {
            if (it.isEmpty()) {
                withContext(Dispatchers.Main) { openLoginPage() }
            } else if (mHomeViewModel.getCurrentUser() == null) {
                it.firstOrNull()?.let { user -> trySilentLogin(user) }
            }

            val currentUserEmail = mHomeViewModel.getCurrentUser()?.email
            checkOnBoarding(user = it.firstOrNull { user -> user.email == currentUserEmail })
        }
    }

    private fun currentUserChange(currentUser: CurrentUser?) = GlobalScope.launch(Dispatchers.Default) {
        // Only the wrapped user is compared, so a new CurrentUser holding the same user does not
        // refetch or restart realtime.
        if (currentUser != null && mCurrentUser?.user != currentUser.user) {
            mCurrentUser = currentUser

            mHomeViewModel.apply {
                fetchLabels()
                fetchLastLiveFeedActivity()

                // Existing realtime subscriptions are removed before the live feed one starts, so
                // each user change leaves one set of subscriptions.
                removeRealtimes()
                startLiveFeedRealtime()
            }
        }
    }

    /**
     * Takes the sharedLabelId of the first count entry, picks the first current label with a
     * different sharedLabelId and looks up that label's count by name. Example: counts
     * [{sharedLabelId 7}] and labels [Inbox(7), Work(null)] look up "Work"; a total of 3 shows
     * "3", while 0 or no match hides the badge.
     */
    private fun sharedInboxLabelCountsChange(labelsCount: List<SharedInboxLabelCount>?) = GlobalScope.launch(Dispatchers.Default) {
        if (!labelsCount.isNullOrEmpty()) {
            labelsCount.firstOrNull()?.sharedLabelId?.let { sharedLabelId ->
                mCurrentLabels.firstOrNull { label -> label.sharedLabelId != sharedLabelId }?.name?.let { currentRealLabelName ->
                    val count = SharedInboxLabelCount.findLabelCountFromLabelName(labelsCount, currentRealLabelName)?.threadsTotal

                    withContext(Dispatchers.Main) {
                        if (count != null && count > 0) {
                            tvThreadsCount?.text = count.toString()
                            tvThreadsCount?.visibility = View.VISIBLE
                        } else {
                            tvThreadsCount?.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    /**
     * If the first label has no display name, only mCurrentLabels changes: the title, badge,
     * drawer and shared inbox id stay as they were.
     */
    private suspend fun currentLabelsChange(labels: List<Label>) = withContext(Dispatchers.Default) {
        if (mCurrentLabels != labels) {
            mCurrentLabels = labels

            labels.firstOrNull()?.getDisplayName(this@HomeActivity)?.let { displayName ->
                withContext(Dispatchers.Main) {
                    tvAppTitle?.text = displayName
                    // The badge is hidden until sharedInboxLabelCountsChange supplies a count for
                    // the new labels.
                    tvThreadsCount?.visibility = View.GONE

                    dlMain?.let { dl -> if (dl.isDrawerOpen(GravityCompat.START)) dl.closeDrawer(GravityCompat.START) }
                }

                // Uses the first label flagged as a shared inbox, or null when none is, which sets
                // the shared inbox id to null.
                mHomeViewModel.setCurrentSharedInboxId(labels.firstOrNull { label -> label.isSharedInbox == true }?.sharedLabelId)
            }
        }
    }

    private fun haveUnReadLiveFeedActivitiesChange(activity: com.teltador.app.apis.model.livefeed.LiveFeedActivity?) = GlobalScope.launch(Dispatchers.Main) {
        // The unread badge shows whenever the view model reports any unread activity.
        cvLiveFeedUnread?.visibility = if (activity != null) View.VISIBLE else View.GONE
    }

    private fun displayMainToolbar() {
        dlMain?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        llMainToolbar?.visibility = View.VISIBLE
        supportFragmentManager.findFragmentById(R.id.frgToolbarAction)?.view?.visibility = View.GONE
        llSearchToolbar?.visibility = View.GONE
    }

    private fun displayActionToolbar() {
        // The drawer stays locked closed while the action or search toolbar is shown, and
        // displayMainToolbar unlocks it again.
        dlMain?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        llMainToolbar?.visibility = View.GONE
        supportFragmentManager.findFragmentById(R.id.frgToolbarAction)?.view?.visibility = View.VISIBLE
        llSearchToolbar?.visibility = View.GONE
    }

    private fun displaySearchToolbar() {
        dlMain?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        llMainToolbar?.visibility = View.GONE
        supportFragmentManager.findFragmentById(R.id.frgToolbarAction)?.view?.visibility = View.GONE
        llSearchToolbar?.visibility = View.VISIBLE

        etSearch?.isFocusableInTouchMode = true
        etSearch?.requestFocus()
        Helper.openKeyboard(this, etSearch)
    }

    override fun onStart() {
        super.onStart()

        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.let { Gapi.handleSignInResult(this, requestCode, it) }
    }

    /**
     * Back is handled in priority order: close the drawer, clear a thread selection (the compose
     * button is hidden in that mode), close search, then step back through the label history.
     */
    override fun onBackPressed() {
        if (dlMain?.isDrawerOpen(GravityCompat.START) == true) {
            dlMain?.closeDrawer(GravityCompat.START)
        } else if (fabNewEmails?.isShown == false) {
            EventBus.getDefault().post(SelectedThreadsChangeEvent(listOf()))
        } else if (llSearchToolbar?.visibility == View.VISIBLE) {
            closeSearchToolbar()
        } else {
            // With one history entry or none, the whole task is finished and the process exits.
            if (mLabelsVisited.size <= 1) {
                ActivityCompat.finishAffinity(this)
                exitProcess(0)
            } else {
                // Posts the previous selection; onCurrentLabelCallback sees it matches the
                // second-to-last entry and pops the last, so history [A, B, C] becomes [A, B].
                EventBus.getDefault().post(SetCurrentLabelsEvent(mLabelsVisited[mLabelsVisited.size - 2]))
            }
        }
    }

    private suspend fun checkOnBoarding(user: User?) = withContext(Dispatchers.Default) {
        (user ?: mCurrentUser?.user)?.takeIf { user -> !mOnboardingIsDisplayed && user.created && user.email == user.detail?.admin && !user.onboardingDone }?.let {
            mOnboardingIsDisplayed = true

            withContext(Dispatchers.Main) {
                startActivity(Intent(this@HomeActivity, OnboardingWelcomeActivity::class.java))
            }
        }
    }

    private fun openLiveFeed() = startAnimatedActivity(Intent(this, LiveFeedActivity::class.java))

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs on Main so mSearchJob is read and replaced on one thread; the delayed job is a
        // child of this coroutine.
        GlobalScope.launch(Dispatchers.Main) {
            s.toString().also { search ->
                // Debounce: only the last search typed within a second is posted
                mSearchJob?.cancel()
                mSearchJob = launch(Dispatchers.Default) {
                    delay(1000)
                    EventBus.getDefault().post(SearchChangeEvent(search))
                }
            }
        }
    }

    /**
     * Delivered on a background thread, then moved to Main so the label history is changed on one
     * thread only.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCurrentLabelCallback(event: SetCurrentLabelsEvent) = GlobalScope.launch(Dispatchers.Main) {
        currentLabelsChange(event.labels)

        // Going back to the second-to-last selection pops the last entry, and anything else is
        // appended. Example: [A, B] with A gives [A]; with C gives [A, B, C]; with B gives [A, B,
        // B].
        if (mLabelsVisited.size >= 2 && mLabelsVisited[mLabelsVisited.size - 2] == event.labels) {
            if (mLabelsVisited.isNotEmpty()) {
                mLabelsVisited.removeAt(mLabelsVisited.size - 1)
            }
        } else {
            mLabelsVisited.add(event.labels)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun selectedThreadsChange(event: SelectedThreadsChangeEvent) {
        // An empty selection always restores the main toolbar, while a non-empty one switches
        // toolbars only when the compose button is visible, so later selection changes leave the
        // action toolbar as it is.
        if (event.threads.isEmpty()) {
            displayMainToolbar()
            fabNewEmails.show()
        } else if (fabNewEmails?.visibility == View.VISIBLE) {
            displayActionToolbar()
            fabNewEmails.hide()
        }
    }
}
