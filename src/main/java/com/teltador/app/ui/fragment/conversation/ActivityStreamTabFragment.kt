/*
 * Shows a thread's activity stream of opens in a tab, with a loader, a list or an empty-state
 * view. onViewCreated hands the thread id to ActivityStreamViewModel, observes its opens list and
 * starts realtime updates. Each list change goes into OpensAdapter. loadData waits for a full
 * fetch, and initializeView attaches the RecyclerView once. updateVisibility works out the three
 * visibilities off the main thread from the adapter state, mIsLoaded and mViewIsUpdating, then
 * applies them on the main thread.
 */
package com.teltador.app.ui.fragment.conversation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.thread.message.open.Open
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.adapter.conversation.OpensAdapter
import com.teltador.app.ui.viewModel.conversation.ActivityStreamViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivityStreamTabFragment(threadId: String? = null) : TabFragment(threadId) {
    override var title = R.string.tab_activity
    override val icon = R.drawable.ic_done_all

    private val mOpensAdapter = OpensAdapter()

    /**
     * Lazy, so the view model is created on first use and scoped to this fragment through
     * ViewModelProvider(this).
     */
    private val mActivityStreamViewModel by lazy {
        ViewModelProvider(this)[ActivityStreamViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_tab_activity_stream, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val currentThreadId = mThreadId
        // Without a thread id the method returns early, so no mute callback, observer or realtime
        // service is set up.
        if (this.view == null || currentThreadId == null) return

        mOpensAdapter.onMuteUnMuteClicked {
            // Reads mThreadId when the click happens, not the value captured above.
            mThreadId?.let { mActivityStreamViewModel.muteThread(it) }
        }

        mActivityStreamViewModel.apply {
            // Add all opens liveData updates (in realtime and static) to the adapter...
            setThreadId(currentThreadId)
            // Tied to viewLifecycleOwner, so list updates stop reaching this fragment once its
            // view is destroyed.
            opensListLiveData.observe(viewLifecycleOwner, Observer { opensListChange(it) })

            // ...then launch realtime service
            startOpensRealtime(currentThreadId)
        }
    }

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.ActivityStreamTabFragment)
        super.onResume()
    }

    override suspend fun loadData(threadId: String) = withContext(Dispatchers.Default) {
        // join suspends until the fetch job finishes, so loadData returns only after all opens are
        // fetched.
        mActivityStreamViewModel.fetchAllOpens(threadId).join()
    }

    override suspend fun initializeView() {
        withContext(Dispatchers.Default) {
            // Makes setup run once: on a later call the adapter is already set, so the method
            // returns, and it also skips the updateVisibility call below.
            if (// Already init adapter...
                view?.findViewById<RecyclerView>(R.id.rvOpens)?.adapter != null)
                return@withContext

            // Init RecyclerView on main thread
            withContext(Dispatchers.Main) {
                context?.let { _context ->
                    // init recyclerLayoutManager
                    view?.findViewById<RecyclerView>(R.id.rvOpens)?.layoutManager = RecyclerViewLinearLayout(_context)
                    // A null itemAnimator turns off item change animations on this list.
                    view?.findViewById<RecyclerView>(R.id.rvOpens)?.itemAnimator = null
                    // init adapter
                    view?.findViewById<RecyclerView>(R.id.rvOpens)?.adapter = mOpensAdapter
                }
            }

            updateVisibility()
        }
    }

    /**
     * A null list is ignored. The launch runs on GlobalScope, so it is not cancelled with the
     * fragment.
     */
    private fun opensListChange(opensList: List<BaseListItem>?) = GlobalScope.launch(Dispatchers.Default) {
        opensList?.let { list ->
            count = list.count { it is Open}
            // Stays true until the adapter's completion callback, and meanwhile updateVisibility
            // keeps the loader showing.
            mViewIsUpdating = true
            mOpensAdapter.updateListFromData(list) { mViewIsUpdating = false }
        }
    }

    override suspend fun updateVisibility() {
        withContext(Dispatchers.Default) {
            // Show loader as default value
            var loaderVisibility = View.VISIBLE
            var mutesVisibility = View.GONE
            var noActivityVisibility = View.GONE

            // If the adapter is attached and not updating, a non-empty list shows the opens even
            // before mIsLoaded. An empty list shows the no-activity view only once mIsLoaded is
            // true, and otherwise the loader stays visible.
            val isListEmpty = mOpensAdapter.isEmpty()

            // If view has been initialized and opens list is either ready or contains opens
            if (view?.findViewById<RecyclerView>(R.id.rvOpens)?.adapter != null &&
                !mViewIsUpdating &&
                (mIsLoaded || !isListEmpty)) {

                // If list is empty --> no activity
                if (isListEmpty) {
                    loaderVisibility = View.GONE
                    mutesVisibility = View.GONE
                    noActivityVisibility = View.VISIBLE
                }

                // If list NOT empty, show mutes
                else if (!isListEmpty) {
                    loaderVisibility = View.GONE
                    mutesVisibility = View.VISIBLE
                    noActivityVisibility = View.GONE
                }
            }

            // View properties are changed on the main thread, after the values were computed on
            // Dispatchers.Default.
            withContext(Dispatchers.Main) {
                view?.apply {
                    findViewById<View>(R.id.llLoader)?.visibility = loaderVisibility
                    findViewById<RecyclerView>(R.id.rvOpens)?.visibility = mutesVisibility
                    findViewById<LinearLayout>(R.id.llNoActivity)?.visibility = noActivityVisibility
                }
            }
        }
    }

    companion object {
        private const val TAG = "[ActivityStreamTabFragment]"
    }
}
