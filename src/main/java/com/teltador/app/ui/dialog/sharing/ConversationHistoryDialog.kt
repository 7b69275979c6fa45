/*
 * Shows a full-screen dialog listing the activity history of one thread. The caller sets threadId
 * before the dialog's activity is created. onCreateView inflates the layout and wires up the list
 * and the close controls. onActivityCreated then passes the id to the view model and observes its
 * ticket activity LiveData. Each non-empty emission goes to the adapter on a background
 * dispatcher, after which the list scrolls to the top and the title shows the count on the main
 * thread.
 */
package com.teltador.app.ui.dialog.sharing

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.teltador.app.R
import com.teltador.app.apis.model.sharing.TicketActivity
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.adapter.conversation.ticketing.ConversationHistoryAdapter
import com.teltador.app.ui.components.Button
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.dialog.FullScreenDialogFragment
import com.teltador.app.ui.viewModel.conversation.ConversationHistoryDialogViewModel
import java.util.Formatter
import java.util.Locale
import kotlinx.android.synthetic.main.dialog_conversation_history.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConversationHistoryDialog : FullScreenDialogFragment(), DialogInterface.OnKeyListener {
    private val mConversationHistoryAdapter = ConversationHistoryAdapter()
    private val mConversationHistoryDialogViewModel: ConversationHistoryDialogViewModel by lazy {
        ViewModelProvider(this)
                .get(ConversationHistoryDialogViewModel::class.java)
    }

    /**
     * Must be set before onActivityCreated runs; if it is null, nothing is observed and the list
     * stays empty.
     */
    var threadId: String? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.let {
            it.attributes.windowAnimations = R.style.DialogAnimations
            Helper.setLightStatusBar(it)
        }
        dialog?.setOnKeyListener(this)
        // The adapter shares the view model's scope, which is cancelled when the view model is
        // cleared.
        mConversationHistoryAdapter.scope = mConversationHistoryDialogViewModel.viewModelScope

        // The view exists here because onCreateView has already run, and the observer is tied to
        // viewLifecycleOwner so updates stop when the view is destroyed.
        this@ConversationHistoryDialog.view?.let { view ->
            threadId?.let {
                mConversationHistoryDialogViewModel.setThreadId(it)
                mConversationHistoryDialogViewModel.buildTicketActivitiesLiveData.observe(viewLifecycleOwner) { ticketActivities ->
                    ticketActivitiesChange(ticketActivities)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.dialog_conversation_history, container, false)?.apply {
            context?.let {
                rvActivities?.layoutManager = RecyclerViewLinearLayout(it)
            }
            rvActivities?.adapter = mConversationHistoryAdapter

            (iClose as? Icon)?.setOnClickListener { close() }
            (btnClose as? Button)?.setOnClickListener { close() }
        }
    }

    override fun onResume() {
        (this.activity?.application as? TeltadorApplication)
                ?.trackScreen(TeltadorApplication.GAScreen.ConversationHistoryDialog)
        super.onResume()
    }

    /**
     * A null or empty emission returns early, so the previous rows and title stay on screen.
     */
    private fun ticketActivitiesChange(ticketActivities: List<TicketActivity>?) =
            mConversationHistoryDialogViewModel.viewModelScope.launch(Dispatchers.Default) {
                if (ticketActivities.isNullOrEmpty()) {
                    return@launch
                }

                mConversationHistoryAdapter.updateListFromData(ticketActivities) {
                    // The adapter's completion callback hops to Main, because scrolling touches
                    // the view.
                    mConversationHistoryDialogViewModel.viewModelScope.launch(Dispatchers.Main) {
                        view!!.rvActivities?.layoutManager?.scrollToPosition(0)
                    }
                }
                updateTitle(ticketActivities.size)
            }

    /**
     * Formats the count into the localized string resource with the default locale; for example, 3
     * fills that resource's format argument with 3.
     */
    private suspend fun updateTitle(activityCount: Int) = withContext(Dispatchers.Main) {
        context?.let {
            view!!.tvAllActivity?.text = Formatter(StringBuilder(), Locale.getDefault())
                    .format(it.getString(R.string.conversation_history), activityCount).toString()
        }
    }

    private fun close() {
        dialog?.dismiss()
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the release of the back key closes the dialog and is consumed. The key press and
        // every other key return false, so default handling continues.
        return if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
            close()
            true
        } else false
    }

    companion object {
        private const val TAG = "[ConversationHistoryDialog]"
    }
}
