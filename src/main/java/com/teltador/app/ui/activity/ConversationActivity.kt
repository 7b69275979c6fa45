package com.teltador.app.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.viewpager2.widget.ViewPager2
import com.teltador.app.R
import com.teltador.app.apis.model.label.Label
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.Logger
import com.teltador.app.helpers.SnackbarManager
import com.teltador.app.repository.ShareRepository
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConversationActivity : BaseActivity() {
  companion object {
    private const val TAG = "[ConversationActivity]"
  }

  var mThreadId: String? = null
  private var mSnackbarManager: SnackbarManager? = null
  private var mCurrentLabelId: String = ""

  var mConversationTab: ConversationTabFragment? = null
  var mNotesTab: NotesTabFragment? = null
  var mActivityStreamTab: ActivityStreamTabFragment? = null
  var mConversationTabsAdapter: ConversationTabsAdapter = ConversationTabsAdapter(supportFragmentManager, lifecycle)
  private val mConversationViewModel: ConversationViewModel by lazy {
    ViewModelProvider(this)[ConversationViewModel::class.java]
  }
  private var mIsLaunchActivity: Boolean = false

  enum class TabType(val id: String) {
    CONVERSATION("conversation"),
    ACTIVITY_STREAM("activityStream"),
    NOTES("notes")
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // When the base activity reports it will open login instead, no layout, pager or data loading
    // is set up here.
    if (!willOpenLoginActivity) {
      setContentView(R.layout.activity_conversation)
      Helper.setLightStatusBar(window)
      findViewById<ViewPager2?>(R.id.vpConversation)?.adapter = mConversationTabsAdapter
      handleDeepLinks {
        getExtraFromIntent()
        // A missing or unknown tab id falls back to the conversation tab.
        val currentTab = intent.getStringExtra("currentTab") ?: TabType.CONVERSATION.id
        val tabType: TabType = TabType.values().find {
          it.id == currentTab
        } ?: TabType.CONVERSATION
        initActionsToolbar()
        initViewPager()
        // Without a thread id, only the toolbar and the page callback are set up. No tabs are
        // built and no data is fetched.
        val unwrappedThreadId = mThreadId ?: return@handleDeepLinks
        val settings = mConversationViewModel.getSettings()
        mConversationTab = ConversationTabFragment(
          mThreadId = unwrappedThreadId,
          mCurrentLabelId = mCurrentLabelId
        )
        mConversationTab?.onHeaderTabChangeListener(HeaderTabChangeListener(this))
        mConversationTab?.onFragmentVisibilityChange(FragmentVisibilityListener(this))
        buildTabs(unwrappedThreadId, settings, tabType)
        withContext(Dispatchers.Main) {
          ThreadSetup(this@ConversationActivity, unwrappedThreadId)
        }
        // buildTabs is launched, not joined, so this fetch can start before the tabs exist.
        mConversationViewModel.fetchThreadData(unwrappedThreadId)
      }
    }
  }

  private fun buildTabs(threadId: String, settings: Settings?, currentTab: TabType): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      BuildTabs(currentTab, this@ConversationActivity, settings, threadId)
    }
  }

  /**
   * LiveData.observe must be called on the main thread.
   */
  internal suspend fun startObserveNotesCount() {
    withContext(Dispatchers.Main) {
      mConversationViewModel.notesCountLiveData.observe(this@ConversationActivity) {
        notesCountChange(it)
      }
    }
  }

  internal suspend fun startObserveOpensCount() {
    withContext(Dispatchers.Main) {
      mConversationViewModel.opensCountLiveData.observe(this@ConversationActivity) {
        opensCountChange(it)
      }
      // The observer is registered before the task runs.
      withContext(Dispatchers.Default) {
        OpensCountTask(this@ConversationActivity)
      }
    }
  }

  override fun offlineStateChange(isOffline: Boolean): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      // The base handling finishes before any tab reloads. Going offline reloads nothing.
      super.offlineStateChange(isOffline).join()
      if (isOffline) {
        return@launch
      }
      val pager = findViewById<ViewPager2?>(R.id.vpConversation)
      // With no pager, position 0 is used. If the adapter has no tab there, the conversation tab
      // is used.
      val currentTabFragment = pager?.currentItem ?: 0
      val currentTab = mConversationTabsAdapter.getTabAtPosition(currentTabFragment) ?: mConversationTab
      currentTab?.tryToLoadData()
      // Each tab other than the current one is reloaded once. The current tab was already reloaded
      // first.
      val convTab = mConversationTab?.takeIf { it != currentTab }
      convTab?.tryToLoadData()
      val notesTab = mNotesTab?.takeIf { it != currentTab }
      notesTab?.tryToLoadData()
      val activity = mActivityStreamTab?.takeIf { it != currentTab }
      activity?.tryToLoadData()
    }
  }

  override fun onResume() {
    // mThreadId is set inside the coroutine started in onCreate, so on the first resume it may
    // still be null. This registration is paired with removePresence in onPause.
    mConversationViewModel.registerPresence(mThreadId)
    (application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.ConversationActivity)
    super.onResume()
  }

  private fun handleDeepLinks(callback: suspend () -> Unit): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      val appLinkIntent = intent
      val appLinkData = appLinkIntent?.data
      val appLinkPath = appLinkData?.path
      // Only https VIEW links on this host whose path contains the shared-conversation segment are
      // converted. Every other intent goes straight to the callback.
      if (appLinkIntent?.action == Intent.ACTION_VIEW
          && appLinkData?.scheme == "https"
          && appLinkData.host == "app.example"
          && appLinkPath != null
          && appLinkPath.contains("/conversations/shared/")) {
        displayLoader()
        // Drop the 22-character "/conversations/shared/" prefix to get the shared id
        val id = appLinkPath.substring(22, appLinkPath.length)
        val threadId = ShareRepository.instance.tryConvertSharedEmailId(id)
        // An unresolved shared id leaves the "not shared" view showing. The callback still runs,
        // but it stops early unless the intent already carried a threadId extra.
        if (threadId == null) {
          displayNotShared()
        }
        else {
          // These extras are written before the callback runs, so getExtraFromIntent picks up the
          // resolved thread id and marks this as a launch activity.
          intent.putExtra("isLaunch", true)
          intent.putExtra("threadId", threadId)
          hideLoader()
        }
      }
      // The callback always runs, whether or not the intent was a shared link.
      callback()
    }
  }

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

  private fun getExtraFromIntent() {
    mIsLaunchActivity = intent.getBooleanExtra("isLaunch", false)
    mThreadId = intent.getStringExtra("threadId")
    mCurrentLabelId = intent.getStringExtra("currentLabelId") ?: Label.LabelSystem.INBOX.id
  }

  @SuppressLint("WrongConstant")
  private suspend fun initActionsToolbar(): ToolbarActionFragment? {
    return withContext(Dispatchers.Main) {
      setSupportActionBar(findViewById(R.id.tbAction))
      supportActionBar?.setDisplayShowTitleEnabled(false)
      // setDisplayOptions replaces all display flags, so only the custom view stays enabled.
      supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
      mSnackbarManager = SnackbarManager(this@ConversationActivity, findViewById<ViewPager2>(R.id.vpConversation))
      val backButton = supportFragmentManager.findFragmentById(R.id.frgToolbarAction)?.view?.findViewById<Icon?>(R.id.iToolbarBack)
      backButton?.setOnClickListener {
        closeConversation()
      }
      val toolbarFragment = (supportFragmentManager.findFragmentById(R.id.frgToolbarAction) as? ToolbarActionFragment)
      toolbarFragment?.forConversation = true
      toolbarFragment?.snackbarManager = mSnackbarManager
      toolbarFragment?.mCurrentLabelId = mCurrentLabelId
      toolbarFragment?.closeTheActionToolbar = CloseActionToolbar(this@ConversationActivity)
      toolbarFragment
    }
  }

  private suspend fun initViewPager() {
    withContext(Dispatchers.Main) {
      findViewById<ViewPager2?>(R.id.vpConversation)?.registerOnPageChangeCallback(PageChangeCallback(this@ConversationActivity))
    }
  }

  internal suspend fun updateTabs(currentTab: TabType) {
    // The adapter is updated off the main thread, and the view work then happens on Main.
    withContext(Dispatchers.Default) {
      mConversationTabsAdapter.updateTabs(
        mConversationTab,
        mNotesTab,
        mActivityStreamTab
      )
      withContext(Dispatchers.Main) {
        UpdateTabsTask(this@ConversationActivity, currentTab)
      }
    }
  }

  /**
   * Returns null for a tab that has not been created yet.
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

  internal fun threadChange(thread: Thread): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      ThreadChange(thread, this@ConversationActivity)
    }
  }

  private fun notesCountChange(notesCount: Int?): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      NotesCountChange(notesCount, this@ConversationActivity)
    }
  }

  private fun opensCountChange(opensCount: Int?): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      OpensCountChange(opensCount, this@ConversationActivity)
    }
  }

  internal fun updateTabsLayout(): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Default) {
      // With no tabs, the tab strip is left unchanged.
      if (mConversationTabsAdapter.itemCount > 0) {
        var mediator: TabLayoutMediator? = null
        var visibility = View.GONE
        var tabMode = TabLayout.MODE_FIXED
        // A single tab gets no mediator and a hidden strip. Two tabs are fixed and three or more
        // scroll, e.g. 3 tabs give MODE_SCROLLABLE.
        if (mConversationTabsAdapter.itemCount > 1) {
          // Because autoRefresh is false, the tabs are not rebuilt automatically when the adapter
          // changes. Each tab's custom view is flagged as selected when its position is the
          // pager's current item.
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
          TabLayoutSetup(
            this@ConversationActivity,
            mediator,
            visibility,
            tabMode
          )
        }
      }
    }
  }

  override fun onPause() {
    super.onPause()
    mConversationViewModel.removePresence(mThreadId)
  }

  override fun onBackPressed() {
    try {
      // A conversation opened as a launch activity goes to Home, reusing an existing top instance,
      // instead of going back.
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

  internal fun closeConversation(): Job {
    return mConversationViewModel.viewModelScope.launch(Dispatchers.Main) {
      // The flag is set before navigating so the conversation tab knows it is closing.
      mConversationTab?.willBeFinished = true
      onBackPressed()
      // Needed because the launch branch of onBackPressed only starts Home and does not finish
      // this activity.
      finishAfterTransition()
    }
  }
}
