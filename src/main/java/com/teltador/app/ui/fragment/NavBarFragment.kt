/*
 * Shows a navigation list of labels and turns taps into app actions. The RecyclerView is fed by
 * NavBarListViewModel's mediator LiveData through LabelListAdapter. A tapped item either signs
 * out, opens settings, or posts a SetCurrentLabelsEvent on the default EventBus. The fragment also
 * subscribes to that event, but only between onStart and onStop, and passes the chosen label ids
 * back to the view model. Most work runs in GlobalScope coroutines on Dispatchers.Default, and
 * only opening settings runs on Main.
 */
package com.teltador.app.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.apis.model.BaseListItem
import com.teltador.app.apis.model.label.Label
import com.teltador.app.eventBus.navBar.SetCurrentLabelsEvent
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.helpers.extension.startAnimatedActivity
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.activity.HomeActivity
import com.teltador.app.ui.activity.SettingsActivity
import com.teltador.app.ui.adapter.LabelListAdapter
import com.teltador.app.ui.viewModel.NavBarListViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NavBarFragment: Fragment() {

    companion object {
        private const val TAG = "[NavBarFragment]"
    }

    /**
     * Lazy, so the provider is only queried on first use; the view model is scoped to this
     * fragment rather than its activity.
     */
    private val mNavBarViewModel: NavBarListViewModel by lazy { ViewModelProvider(this).get(NavBarListViewModel::class.java) }
    internal var mLabelListAdapter: LabelListAdapter = LabelListAdapter()

    /**
     * override onCreateView
     * @param {LayoutInflater} inflater
     * @param {ViewGroup?} container
     * @param {Bundle?} savedInstanceState
     * @return {View?}
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_nav_bar, container, false)
    }

    /**
     * override onActivityCreated
     * @param {Bundle?} savedInstanceState
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Helper.ifNotNull(view, context) { view, context ->
            view.findViewById<RecyclerView>(R.id.rvLabels)?.layoutManager = RecyclerViewLinearLayout(context)
            view.findViewById<RecyclerView>(R.id.rvLabels)?.isNestedScrollingEnabled = false
            view.findViewById<RecyclerView>(R.id.rvLabels)?.adapter = mLabelListAdapter

            mLabelListAdapter.onClickListener { labelClicked(it) }
            // Toggling expansion only changes view model state; the redrawn list comes back
            // through the observer below.
            mLabelListAdapter.onBulkClickListener { mNavBarViewModel.toggleLabelIsExpanded(it) }
            // Observing with viewLifecycleOwner ties the subscription to the view's lifetime, so a
            // recreated view does not keep earlier observers alive.
            mNavBarViewModel.labelListMediatorLiveData.observe(viewLifecycleOwner) { labelListChange(it) }
        }
    }

    /**
     * override onResume
     */
    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.NavBarFragment)
        super.onResume()
    }

    /**
     * LabelListChange
     * @param {List<BaseListItem>?} labelList
     */
    private fun labelListChange(labelList: List<BaseListItem>?) = GlobalScope.launch(Dispatchers.Default) {
        // A null or empty list is ignored, so the adapter keeps whatever it last showed instead of
        // clearing.
        if (labelList != null && labelList.isNotEmpty()) mLabelListAdapter.updateListFromData(labelList, context)
    }

    /**
     * currentLabelsChange
     * @param {List<Label>} labels
     */
    private suspend fun currentLabelsChange(labels: List<Label>) = withContext(Dispatchers.Default) {
        // joinToString uses its default ", " separator, so labels with ids "A" and "B" become "A,
        // B".
        mNavBarViewModel.setCurrentLabelId(labels.joinToString { it.labelId })
    }

    /**
     * labelClicked
     * @param {Label} label
     */
    private fun labelClicked(label: Label) = GlobalScope.launch(Dispatchers.Default) {
        // "SIGN_OUT" and "SETTINGS" are reserved ids handled as actions rather than selected as
        // labels.
        when (label.labelId) {
            "SIGN_OUT" -> {
                Gapi.signOut()
            }
            "SETTINGS" -> {
                openSettings()
            }
            else -> {
                // A label without children selects itself; a group label selects its children
                // instead, so a group with two children posts a two-item list.
                if (label.labels.isEmpty()) EventBus.getDefault().post(SetCurrentLabelsEvent(listOf(label)))
                else EventBus.getDefault().post(SetCurrentLabelsEvent(label.labels))
            }
        }
    }

    /**
     * openSettings
     */
    internal fun openSettings() =  GlobalScope.launch(Dispatchers.Main) {
        (context as? HomeActivity)?.run {
            // Runs on Main because it starts an activity; a host that is not a HomeActivity makes
            // this a no-op.
            startAnimatedActivity(Intent(context, SettingsActivity::class.java))
        }
    }

    /**
     * onStart - registers EventBus listener
     */
    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so events posted while the fragment is stopped
        // never reach onCurrentLabelCallback.
        EventBus.getDefault().register(this)
    }

    /**
     * onStop - unregisters EventBus listener
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * onCurrentLabelCallback provides current thread labels
     * @params {SetCurrentLabelsEvent} event
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCurrentLabelCallback(event: SetCurrentLabelsEvent) = GlobalScope.launch(Dispatchers.Default) {
        // This receives the events labelClicked posts as well as any from elsewhere, and EventBus
        // delivers them on a background thread.
        currentLabelsChange(event.labels)
    }
}
