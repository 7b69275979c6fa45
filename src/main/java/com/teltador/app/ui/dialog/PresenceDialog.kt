/*
 * Shows a full-screen dialog that lists realtime presence entries for one thread. onCreateView
 * inflates the layout, attaches the shared adapter to the list and wires both close controls.
 * onActivityCreated then passes threadId to the view model and observes its presence data. Each
 * emission is sorted and pushed into the adapter from a background coroutine.
 */
package com.teltador.app.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.PresenceRealtime
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.RecyclerViewLinearLayout
import com.teltador.app.ui.TeltadorApplication
import com.teltador.app.ui.adapter.PresenceAdapter
import com.teltador.app.ui.components.Button
import com.teltador.app.ui.components.Icon
import com.teltador.app.ui.viewModel.PresenceViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PresenceDialog : FullScreenDialogFragment(), DialogInterface.OnKeyListener {

    companion object {
        private const val TAG: String = "[PresenceDialog]"
    }

    /**
     * Read only once, in onActivityCreated, so it must be assigned before the dialog is shown; if
     * it is null the view model never receives a thread id.
     */
    var threadId: String? = null

    private val mPresenceAdapter: PresenceAdapter = PresenceAdapter()
    /**
     * Created on first access in onActivityCreated and scoped to this fragment through
     * ViewModelProvider(this).
     */
    private val mPresenceViewModel: PresenceViewModel by lazy {
        ViewModelProvider(this).get(PresenceViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.let {
            it.attributes.windowAnimations = R.style.DialogAnimations
            Helper.setLightStatusBar(it)
        }
        dialog?.setOnKeyListener(this)

        // Observation is set up only when onCreateView produced a view, because viewLifecycleOwner
        // is available only while a view exists.
        view?.let {
            threadId?.let { threadId ->
                mPresenceViewModel.setThreadId(threadId)
            }
            // Bound to the view lifecycle, so updates stop once the dialog's view is destroyed.
            mPresenceViewModel.presenceLiveData.observe(viewLifecycleOwner) { data ->
                presencesChange(data)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.dialog_presence, container, false)?.also { view ->
            view.context?.let { context ->
                view.findViewById<RecyclerView>(R.id.rvPresences)?.let {
                    it.layoutManager = RecyclerViewLinearLayout(context)
                }
            }
            view.findViewById<RecyclerView>(R.id.rvPresences)?.let {
                it.adapter = mPresenceAdapter
            }
            view.findViewById<RecyclerView>(R.id.rvPresences)?.let {
                // With no item animator, adapter updates show up without change animations.
                it.itemAnimator = null
            }
            view.findViewById<Icon>(R.id.iClose)?.let {
                it.setOnClickListener {
                    close()
                }
            }
            view.findViewById<Button>(R.id.btnClose)?.let {
                it.setOnClickListener {
                    close()
                }
            }
        }
    }

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.PresenceDialog)
        super.onResume()
    }

    private fun close() {
        dialog?.dismiss()
    }

    /**
     * Null data becomes an empty list, and entries are ordered ascending by userOrigin, so origins
     * "b", "a" arrive in the adapter as "a", "b".
     */
    private fun presencesChange(data: List<PresenceRealtime>?): Job = GlobalScope.launch(Dispatchers.Default) {
        mPresenceAdapter.updateListFromData(data?.sortedBy { it.userOrigin } ?: emptyList())
    }

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the release of Back closes the dialog and consumes the event; every other key or
        // action returns false and falls through to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
            close()
            return true
        }

        return false
    }
}
