/*
 * Shows one thread as swipeable tabs: a conversation tab whenever a thread id is known, plus notes
 * and activity-stream tabs when settings and plan checks allow them. onCreate sets the layout and
 * hands a callback to handleDeepLinks, which may first rewrite the intent's extras from a shared
 * link. The callback then reads the extras, sets up the toolbar and pager, builds the tabs and
 * starts observing the thread. Most work is launched in the view model's scope on Default and
 * switches to Main for view changes. The three tab fields are shared by the adapter, the offline
 * reload and the count observers, and tab header changes and page selection all lead to
 * updateTabsLayout, which rebuilds the TabLayoutMediator.
 */
package com.teltador.app.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.viewpager2.widget.ViewPager2
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.plans.Plan
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.ShareRepository
import com.teltador.app.repository.thread.TrackerRepository
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.adapter.conversation.ConversationTabsAdapter
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.fragment.ToolbarActionFragment
import com.teltador.app.ui.fragment.conversation.ActivityStreamTabFragment
import com.teltador.app.ui.fragment.conversation.ConversationTabFragment
import com.teltador.app.ui.fragment.conversation.NotesTabFragment
import com.teltador.app.ui.fragment.conversation.TabFragment
import com.teltador.app.ui.viewModel.conversation.ConversationViewModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConversationActivity : BaseActivity() {
  companion object {
    private const val TAG = "[ConversationActivity]"
  }

  /**
   * Filled from the "threadId" extra by getExtraFromIntent; while null no tabs are built, and the
   * presence calls in onResume and onPause receive null.
   */
  var mThreadId: String? = null
  private var mSnackbarManager: SnackbarManager? = null
  /**
   * Empty until getExtraFromIntent runs, which falls back to the inbox system label id when the
   * extra is missing.
   */
  private var mCurrentLabelId: String = ""

  var mConversationTab: ConversationTabFragment? = null
  var mNotesTab: NotesTabFragment? = null
  var mActivityStreamTab: ActivityStreamTabFragment? = null
  /**
   * One adapter for the activity's lifetime, built with its fragment manager and lifecycle;
   * updateTabs replaces its contents rather than the adapter.
   */
  var mConversationTabsAdapter: ConversationTabsAdapter = ConversationTabsAdapter(supportFragmentManager, lifecycle)
  private val mConversationViewModel: ConversationViewModel by lazy {
    ViewModelProvider(this)[ConversationViewModel::class.java]
  }
  /**
   * Read from the "isLaunch" extra, which the deep-link path sets to true; it decides what
   * onBackPressed does.
   */
  private var mIsLaunchActivity: Boolean = false
  /**
   * Kept so the attached mediator can be detached before another one is attached.
   */
  private var mTabLayoutMediator: TabLayoutMediator? = null

  /**
   * The ids are the values accepted in the "currentTab" extra.
   */
  enum class TabType(val id: String) {
    CONVERSATION("conversation"),
    ACTIVITY_STREAM("activityStream"),
    NOTES("notes")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // When the base class is about to open login, no view or tab is set up.
    if (!willOpenLoginActivity) {
      setContentView(R.layout.activity_conversation)
      Helper.setLightStatusBar(window)
      findViewById<ViewPager2?>(R.id.vpConversation)?.adapter = mConversationTabsAdapter
      // The extras are read inside the callback because handleDeepLinks may write "threadId" and
      // "isLaunch" into the intent before calling it.
      handleDeepLinks {
        getExtraFromIntent()
        val currentTab = intent.getStringExtra("currentTab") ?: TabType.CONVERSATION.id
        // Unknown or missing values fall back to the conversation tab: "notes" gives NOTES, "foo"
        // gives CONVERSATION.
        val tabType: TabType = TabType.values().find {
          it.id == currentTab
        } ?: TabType.CONVERSATION
        initActionsToolbar()
        initViewPager()
        // Without a thread id the toolbar and pager listener exist but no tab, observer or fetch
        // is started.
        val unwrappedThreadId = mThreadId ?: return@handleDeepLinks
        val settings = mConversationViewModel.getSettings()
        mConversationTab = ConversationTabFragment(
          threadId = unwrappedThreadId,
          mCurrentLabelId = mCurrentLabelId
        )
        mConversationTab?.onHeaderTabChangeListener(ConversationActivityOnCreateTabsCallback(this))
        mConversationTab?.onFragmentVisibilityChange(ConversationActivityOnCreateToolbarCallback(this))
        // The returned Job is not awaited, so building tabs runs alongside the realtime
        // observation and the data fetch below.
        buildTabs(unwrappedThreadId, settings, tabType)
        withContext(Dispatchers.Main) {
          observeThreadRealtime(unwrappedThreadId)
        }
        mConversationViewModel.fetchThreadData(unwrappedThreadId)
      }
    }
  }

  /**
   * Launches in the view model's scope and passes that coroutine as the scope for the overload
   * below.
   */
  private fun buildTabs(threadId: String, settings: Settings?, currentTab: TabType): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      buildTabs(this, currentTab, settings, threadId)
    }
  }

  /**
   * Launches a child coroutine in the given scope. It may publish the tabs twice: once early with
   * only the conversation tab, then after the optional tabs are created.
   */
  private fun buildTabs(lifecycleScope: CoroutineScope,
                        currentTab: TabType,
                        settings: Settings?,
                        threadId: String) = lifecycleScope.launch {

    // While sign-in is still pending, show the conversation tab right away
    val signInPending = currentTab == TabType.CONVERSATION &&
        Gapi.instance.signInJob?.isCompleted != true
    // A null signInJob counts as not completed because of the "!= true" test; with a currentTab of
    // NOTES no early publish happens.
    if (signInPending) {
      updateTabs(currentTab)
    }
    if (Plan.featureEnable(Plan.FeatureName.NOTES)) {
      // A missing settings object or any null step in the chain leaves the tab disabled.
      val isEnabled = settings?.firebaseSettings?.notes?.enabled?.value == true
      if (isEnabled) {
        mNotesTab = NotesTabFragment(threadId)
        mNotesTab?.onHeaderTabChangeListener(ConversationActivityNotesTabCallback(
          this@ConversationActivity
        ))
        startObserveNotesCount()
      }
    }
    if (!Plan.isFeatureLimited(Plan.FeatureName.TRACKING_STATISTICS)) {
      val isEnabled = settings?.firebaseSettings?.receipts?.enabled?.value == true
      // The activity tab also needs the tracker repository to report a tracker for this thread.
      if (isEnabled && TrackerRepository.instance.threadIdHaveTracker(threadId)) {
        mActivityStreamTab = ActivityStreamTabFragment(threadId)
        mActivityStreamTab?.onHeaderTabChangeListener(ConversationActivityActivityTabCallback(
          this@ConversationActivity
        ))
        startObserveOpensCount()
      }
    }
    // The array passed to the adapter always holds the three fields in the order conversation,
    // notes, activity stream, including any that are still null.
    updateTabs(currentTab)
    updateTabsLayout()
  }

  /**
   * The thread id is set before observing, and realtime updates start only after the observer is
   * registered; observers are bound to this activity's lifecycle.
   */
  private suspend fun observeThreadRealtime(threadId: String) = withContext(Dispatchers.Main) {

    mConversationViewModel.setThreadId(threadId)
    mConversationViewModel.threadLiveData.observe(this@ConversationActivity, Observer {
      threadChange(it)
    })
    mConversationViewModel.startSharedThreadIdRealtime(threadId)
  }

  /**
   * LiveData.observe must be called on the main thread, hence the switch to Main.
   */
  internal suspend fun startObserveNotesCount() {
    withContext(Dispatchers.Main) {
      mConversationViewModel.notesCountLiveData.observe(this@ConversationActivity) {
        notesCountChange(it)
      }
    }
  }

  /**
   * The observer is registered first, then an initial count is loaded from the tracker so the tab
   * gets a number before the LiveData emits.
   */
  internal suspend fun startObserveOpensCount() {
    withContext(Dispatchers.Main) {
      mConversationViewModel.opensCountLiveData.observe(this@ConversationActivity) {
        opensCountChange(it)
      }
      withContext(Dispatchers.Default) {
        loadOpensCount()
      }
    }
  }

  /**
   * Runs in the activity's lifecycleScope; a null thread id or a null count leaves the tab count
   * unchanged.
   */
  private fun loadOpensCount() = lifecycleScope.launch {
    mThreadId?.let { threadId ->
      mConversationViewModel.getOpensCountFromTracker(threadId)?.let { count ->
        mActivityStreamTab?.count = count
      }
    }
  }

  /**
   * Waits for the base class to handle the change, then, only when back online, reloads the
   * visible tab first and the rest after it.
   */
  override fun offlineStateChange(isOffline: Boolean): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      super.offlineStateChange(isOffline).join()
      if (isOffline) {
        return@launch
      }
      val pager = findViewById<ViewPager2?>(R.id.vpConversation)
      // With no pager the position is 0; if the adapter has no tab there the conversation tab
      // counts as current.
      val currentPosition = pager?.currentItem ?: 0
      val currentTab = mConversationTabsAdapter.getTabAtPosition(currentPosition) ?: mConversationTab
      currentTab?.tryToLoadData()
      // takeIf drops the tab already reloaded above: if notes is at the current position, the
      // order is notes, conversation, activity stream, each loaded once.
      val convTab = mConversationTab?.takeIf { it != currentTab }
      convTab?.tryToLoadData()
      val notesTab = mNotesTab?.takeIf { it != currentTab }
      notesTab?.tryToLoadData()
      val activity = mActivityStreamTab?.takeIf { it != currentTab }
      activity?.tryToLoadData()
    }
  }

  override fun onResume() {
    // Presence is registered here and removed in onPause, both with the same possibly-null thread
    // id.
    mConversationViewModel.registerPresence(mThreadId)
    (application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.ConversationActivity)
    super.onResume()
  }

  /**
   * The callback always runs, whether or not the intent was a shared link and whether or not the
   * conversion succeeded.
   */
  private fun handleDeepLinks(callback: suspend () -> Unit): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      val appLinkIntent = intent
      val appLinkData = appLinkIntent?.data
      val appLinkPath = appLinkData?.path
      // Only VIEW intents with an https scheme, this host and a path containing the shared segment
      // take this branch.
      if (appLinkIntent?.action == Intent.ACTION_VIEW
          && appLinkData?.scheme == "https"
          && appLinkData.host == "app.example"
          && appLinkPath != null
          && appLinkPath.contains("/conversations/shared/")) {
        displayLoader()
        // The shared id is what follows the "/conversations/shared/" segment
        val id = appLinkPath.substringAfter("/conversations/shared/")
        val threadId = ShareRepository.instance.tryConvertSharedEmailId(id)
        // On failure the not-shared panel replaces the loader, and no extras are written.
        if (threadId == null) {
          displayNotShared()
        }
        else {
          // The extras are written back into the intent so getExtraFromIntent, called later in the
          // callback, reads the resolved id and launch flag.
          intent.putExtra("isLaunch", true)
          intent.putExtra("threadId", threadId)
          hideLoader()
        }
      }
      callback()
    }
  }

  /**
   * displayNotShared, displayLoader and hideLoader each make exactly one of the not-shared panel,
   * the loader and the pager visible and hide the other two.
   */
  private suspend fun displayNotShared() {
    withContext(Dispatchers.Main) {
      findViewById<LinearLayout?>(R.id.llNotShared)?.visibility = View.VISIBLE
      findViewById<ViewPager2?>(R.id.vpConversation)?.visibility = View.GONE
      findViewById<View?>(R.id.llLoader)?.visibility = View.GONE
    }
  }

  private suspend fun displayLoader() {
    withContext(Dispatchers.Main) {
      findViewById<View?>(R.id.llLoader)?.visibility = View.VISIBLE
      findViewById<LinearLayout?>(R.id.llNotShared)?.visibility = View.GONE
      findViewById<ViewPager2?>(R.id.vpConversation)?.visibility = View.GONE
    }
  }

  private suspend fun hideLoader() {
    withContext(Dispatchers.Main) {
      findViewById<ViewPager2?>(R.id.vpConversation)?.visibility = View.VISIBLE
      findViewById<LinearLayout?>(R.id.llNotShared)?.visibility = View.GONE
      findViewById<View?>(R.id.llLoader)?.visibility = View.GONE
    }
  }

  /**
   * Must run after the deep-link handling, which may have written these extras.
   */
  private fun getExtraFromIntent() {
    mIsLaunchActivity = intent.getBooleanExtra("isLaunch", false)
    mThreadId = intent.getStringExtra("threadId")
    mCurrentLabelId = intent.getStringExtra("currentLabelId") ?: Label.LabelSystem.INBOX.id
  }

  /**
   * Runs on Main because it installs the action bar and click listeners; it returns the toolbar
   * fragment, or null if frgToolbarAction is not a ToolbarActionFragment.
   */
  @SuppressLint("WrongConstant")
  private suspend fun initActionsToolbar(): ToolbarActionFragment? {
    return withContext(Dispatchers.Main) {
      setSupportActionBar(findViewById(R.id.tbAction))
      supportActionBar?.setDisplayShowTitleEnabled(false)
      // setDisplayOptions with a single flag replaces every other display option, so only the
      // custom view stays enabled.
      supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
      // The same SnackbarManager, anchored on the pager, is handed to the toolbar fragment below.
      mSnackbarManager = SnackbarManager(this@ConversationActivity, findViewById<ViewPager2>(R.id.vpConversation))
      val backButton = supportFragmentManager.findFragmentById(R.id.frgToolbarAction)?.view?.findViewById<Icon?>(R.id.iToolbarBack)
      backButton?.setOnClickListener {
        closeConversation()
      }
      val toolbarFragment = (supportFragmentManager.findFragmentById(R.id.frgToolbarAction) as? ToolbarActionFragment)
      toolbarFragment?.isForConversation = true
      toolbarFragment?.snackbarManager = mSnackbarManager
      toolbarFragment?.mCurrentLabelId = mCurrentLabelId
      toolbarFragment?.closeTheActionToolbar = ConversationActivityInitActionsToolbarCallback(this@ConversationActivity)
      toolbarFragment
    }
  }

  private suspend fun initViewPager() {
    withContext(Dispatchers.Main) {
      // Every page selection rebuilds the tab layout so each tab view's selected flag is
      // recomputed.
      findViewById<ViewPager2?>(R.id.vpConversation)?.registerOnPageChangeCallback(ConversationActivityInitViewPagerCallback(this@ConversationActivity))
    }
  }

  internal suspend fun updateTabs(currentTab: TabType) {
    // The tabs are gathered off the main thread; the adapter swaps them in on Main.
    withContext(Dispatchers.Default) {
      mConversationTabsAdapter.updateTabs(arrayOf(
        mConversationTab,
        mNotesTab,
        mActivityStreamTab
      ))
      // The pager position is set only after the adapter has the new array, so getPositionOfTab
      // looks up the tab in the updated list.
      withContext(Dispatchers.Main) {
        updateTabsPager(currentTab)
      }
    }
  }

  private fun updateTabsPager(currentTab: TabType) {
    findViewById<ViewPager2?>(R.id.vpConversation)?.currentItem =
      mConversationTabsAdapter.getPositionOfTab(getTabObject(currentTab))
  }

  /**
   * Returns null for a tab that was never created, such as notes when its setting is off.
   */
  internal fun getTabObject(tab: TabType): TabFragment? {
    return when (tab) {
      TabType.CONVERSATION -> {
        mConversationTab
      }
      TabType.ACTIVITY_STREAM -> {
        mActivityStreamTab
      }
      TabType.NOTES -> {
        mNotesTab
      }
    }
  }

  /**
   * Called by the thread observer on Main; the work is moved to Default.
   */
  internal fun threadChange(thread: Thread?): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      applyThreadChange(thread)
    }
  }

  private fun applyThreadChange(t: Thread?) {
    // A null thread is ignored and the toolbar keeps its previous threads.
    if (t == null) return

    (supportFragmentManager.findFragmentById(R.id.frgToolbarAction)
        as? ToolbarActionFragment)?.setThreads(listOf(t))
    t.lastMessage?.getSubject(context = this)?.let { subject ->
      if (mNotesTab?.subject != subject) {
        mNotesTab?.subject = subject
      }
    }
  }

  /**
   * A null count is ignored, while 0 is applied.
   */
  private fun notesCountChange(notesCount: Int?): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      if (notesCount != null) {
        mNotesTab?.count = notesCount
      }
    }
  }

  private fun opensCountChange(opensCount: Int?): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      // Unlike notes, the opens count is applied only when it is positive and the tab reports its
      // data as loaded; 0 or null leave the count unchanged.
      if (opensCount != null && opensCount > 0) {
        val tab = mActivityStreamTab
        if (tab?.dataIsLoaded() == true) {
          mActivityStreamTab?.count = opensCount
        }
      }
    }
  }

  /**
   * With 0 tabs nothing changes. 1 tab gives no mediator, a hidden layout and fixed mode. 2 tabs
   * give a mediator, a visible layout and fixed mode. 3 tabs give a mediator, a visible layout and
   * scrollable mode.
   */
  internal fun updateTabsLayout(): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      if (mConversationTabsAdapter.itemCount > 0) {
        var mediator: TabLayoutMediator? = null
        var visibility = View.GONE
        var tabMode = TabLayout.MODE_FIXED
        if (mConversationTabsAdapter.itemCount > 1) {
          mediator = TabLayoutMediator(
            findViewById(R.id.tlConversation),
            findViewById(R.id.vpConversation),
            false
          ) { tab, position ->
            tab.customView = mConversationTabsAdapter.getTabAtPosition(position)?.getTabView(
              findViewById(R.id.tlConversation),
              this@ConversationActivity,
              position == findViewById<ViewPager2?>(R.id.vpConversation)?.currentItem
            )
          }
          tabMode = if (mConversationTabsAdapter.itemCount > 2) {
            TabLayout.MODE_SCROLLABLE
          } else {
            TabLayout.MODE_FIXED
          }
          visibility = View.VISIBLE
        }
        withContext(Dispatchers.Main) {
          updateTabsLayout(
            mediator,
            visibility,
            tabMode
          )
        }
      }
    }
  }

  /**
   * Called on Main with the values computed by the public overload.
   */
  private fun updateTabsLayout(
    tabLayoutMediator: TabLayoutMediator?, tabLayoutVisibility: Int, tabLayoutMode: Int
  ) {
    findViewById<TabLayout?>(R.id.tlConversation)?.let { tabLayout ->
      tabLayout.visibility = tabLayoutVisibility
      tabLayout.tabMode = tabLayoutMode
    }
    // The mediator can only be attached once the pager has an adapter
    findViewById<ViewPager2?>(R.id.vpConversation)?.let { viewPager ->
      mTabLayoutMediator?.detach()
      mTabLayoutMediator = null
      if (viewPager.adapter != null && tabLayoutMediator != null) {
        tabLayoutMediator.attach()
        mTabLayoutMediator = tabLayoutMediator
      }
    }
  }

  override fun onPause() {
    super.onPause()
    mConversationViewModel.removePresence(mThreadId)
  }

  /**
   * When started with "isLaunch", back brings HomeActivity forward as single-top instead of doing
   * the default back step; any exception is logged and swallowed.
   */
  override fun onBackPressed() {
    try {
      when(mIsLaunchActivity) {
        true -> {
          val intent = Intent(this, HomeActivity::class.java)
          intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
          startActivity(intent)
        }
        else -> {
          @Suppress("DEPRECATION")
          super.onBackPressed()
        }
      }
    } catch (ex: Throwable) {
      Logger.warn(TAG, "[:onBackPressed] Exception: ${ex.localizedMessage}", ex)
    }
  }

  /**
   * The conversation tab is flagged before the back handling runs; finishAfterTransition then
   * closes the activity in both back branches.
   */
  internal fun closeConversation(): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Main) {
      mConversationTab?.willBeFinished = true
      onBackPressed()
      finishAfterTransition()
    }
  }
}

/**
 * Each of the small classes below holds the activity and forwards one event to it; this one
 * rebuilds the tab layout when the conversation tab header changes.
 */
class ConversationActivityOnCreateTabsCallback(
  private val activity: ConversationActivity
) : () -> Unit {

  override fun invoke() {
    activity.updateTabsLayout()
  }
}

/**
 * Shows the toolbar's assignee control only while the conversation tab reports a shared thread.
 */
class ConversationActivityOnCreateToolbarCallback(
  private val activity: ConversationActivity
) : (Boolean) -> Unit {

  override fun invoke(isSharedThread: Boolean) {
    val toolbarFragment = activity.supportFragmentManager.findFragmentById(
      R.id.frgToolbarAction) as? ToolbarActionFragment

    toolbarFragment?.showAssignee = isSharedThread
  }
}

/**
 * Rebuilds the tab layout when the notes tab header changes.
 */
class ConversationActivityNotesTabCallback(
  private val activity: ConversationActivity
) : () -> Unit {

  override fun invoke() {
    activity.updateTabsLayout()
  }
}

/**
 * Rebuilds the tab layout when the activity-stream tab header changes.
 */
class ConversationActivityActivityTabCallback(
  private val activity: ConversationActivity
) : () -> Unit {

  override fun invoke() {
    activity.updateTabsLayout()
  }
}

/**
 * Lets the toolbar fragment close the conversation through the same path as the back button.
 */
class ConversationActivityInitActionsToolbarCallback(
  private val activity: ConversationActivity
) : () -> Unit {

  override fun invoke() {
    activity.closeConversation()
  }
}

/**
 * Registered in initViewPager; it ignores the position and rebuilds the whole tab layout.
 */
class ConversationActivityInitViewPagerCallback(
  private val activity: ConversationActivity
) : ViewPager2.OnPageChangeCallback() {

  override fun onPageSelected(position: Int) {
    activity.updateTabsLayout()
  }
}
