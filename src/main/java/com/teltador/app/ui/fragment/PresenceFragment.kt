/*
 * Shows a small presence indicator for a thread: one user's picture, a writing loader and a count
 * badge, and hides it when nobody is present. A caller passes a thread id through setThreadId,
 * which forwards it to the view model. The view model's presence live data is observed for the
 * view's lifetime. Each new list is compared with the last one on a background dispatcher, and
 * then updateView redraws on the main thread. Tapping the indicator opens a dialog for the view
 * model's current thread id.
 */
package com.teltador.app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.teltador.app.R
import com.teltador.app.apis.model.PresenceRealtime
import com.teltador.app.helpers.Helper
import com.teltador.app.ui.dialog.PresenceDialog
import com.teltador.app.ui.viewModel.PresenceViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PresenceFragment : Fragment() {

    companion object {
        private const val TAG = "[PresenceFragment]"
    }

    /**
     * Lazy, so the fragment-scoped view model is fetched on first use.
     */
    private val mPresenceViewModel: PresenceViewModel by lazy {
        ViewModelProvider(this).get(PresenceViewModel::class.java)
    }

    /**
     * Holds the last list that was drawn; an equal list emitted again causes no redraw.
     */
    var mPresences: List<PresenceRealtime> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_presence, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FrameLayout>(R.id.flPresence)?.setOnClickListener {
            openPresenceDialog()
        }
        this.view?.let {
            // Tying the observer to viewLifecycleOwner stops delivery once the view is destroyed,
            // even if the fragment itself remains.
            mPresenceViewModel.presenceLiveData.observe(viewLifecycleOwner, { presences ->
                presencesChange(presences)
            })
        }
    }

    private fun presencesChange(presences: List<PresenceRealtime>?) =
        GlobalScope.launch(Dispatchers.Default) {
            // A null emission is ignored and leaves the current display in place, while an empty
            // list hides the indicator.
            if (presences != null && mPresences != presences) {
                mPresences = presences
                updateView()
            }
        }

    /**
     * A null or empty id is dropped, so the view model keeps whatever thread it already had.
     */
    fun setThreadId(threadId: String?) = GlobalScope.launch(Dispatchers.Default) {
        if (!threadId.isNullOrEmpty()) {
            mPresenceViewModel.setThreadId(threadId)
        }
    }

    /**
     * View changes must run on the main thread; requireView throws if the view has gone by the
     * time this runs.
     */
    private suspend fun updateView() = withContext(Dispatchers.Main) {
        if (mPresences.isNotEmpty()) {
            requireView().findViewById<FrameLayout>(R.id.flPresence)?.visibility = View.VISIBLE

            context?.let { context ->
                // Prefer a user who is currently writing, otherwise show the first one
                val presence = mPresences.firstOrNull { it.action == "writing" }
                    ?: mPresences.firstOrNull()

                presence?.let { firstPresence ->
                    Helper.loadImage(
                        context,
                        firstPresence.userPictureUrl,
                        null,
                        requireView().findViewById<ImageView>(R.id.ivPresence)
                    )

                    if (firstPresence.action == "writing") {
                        requireView().findViewById<CardView>(R.id.cvPresenceLoader)?.visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<CardView>(R.id.cvPresenceLoader)?.visibility =
                            View.GONE
                    }
                }
            }

            // With three users present, one picture is shown and the badge reads 3; with a single
            // user, the badge is hidden.
            if (mPresences.size > 1) {
                requireView().findViewById<CardView>(R.id.cvPresenceBadge)?.visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvPresenceBadge)?.text =
                    mPresences.size.toString()
            } else {
                requireView().findViewById<CardView>(R.id.cvPresenceBadge)?.visibility = View.GONE
            }
        } else {
            requireView().findViewById<FrameLayout>(R.id.flPresence)?.visibility = View.GONE
        }
    }

    private fun openPresenceDialog() {
        // Skipped when the fragment is not attached, since parentFragmentManager would throw then.
        if (isAdded) {
            val dialog = PresenceDialog().apply {
                threadId = this@PresenceFragment.mPresenceViewModel.threadId
            }
            dialog.show(parentFragmentManager, "presence_dialog")
        }
    }
}
