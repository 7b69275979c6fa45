/*
 * Turns left and right swipes on thread rows into action types passed to a registered listener,
 * and paints that action's colour, icon and label behind the row while it slides. setSettings must
 * run first, because it builds the per-direction actions that both drawing and swiping read; until
 * then rows are not visibly moved and no action is reported. Every swipe ends by removing and
 * re-inserting the row at its position, so the item snaps back rather than leaving the list.
 */
package com.teltador.app.helpers

import android.content.Context
import android.graphics.Canvas
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.model.settings.Settings
import com.teltador.app.apis.model.settings.mobile.Action.TicketingActions
import com.teltador.app.apis.model.settings.mobile.SwipeActions
import com.teltador.app.apis.model.settings.mobile.SwipeActions.Companion.assignTicket
import com.teltador.app.apis.model.settings.mobile.SwipeActions.Companion.closeTicket
import com.teltador.app.apis.model.settings.mobile.SwipeActions.Companion.getActionFromType
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.ui.adapter.ThreadListAdapter
import com.teltador.app.ui.adapter.ThreadListAdapter.ThreadViewHolder

/**
 * Drag directions are 0 and onMove returns false, so rows can only be swiped, never reordered.
 */
class SwipeThreadCallback(private val mThreadListAdapter: ThreadListAdapter) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    private var mSettings: Settings? = null
    /**
     * Null until setSettings runs; onSwiped and setBackground then skip the action lookup.
     */
    private var mSwipeAction: SwipeActions? = null

    /**
     * Receives the swiped thread and the action type; only one listener is kept, and a later call
     * replaces it.
     */
    private var swipedCallback: ((Thread, String) -> Unit)? = null

    fun onSwiped(callback: (Thread, String) -> Unit) {
        swipedCallback = callback
    }

    fun setSettings(settings: Settings) {
        mSettings = settings
        // Arguments go right first, then left, the same order setBackground uses for shared
        // threads (close on the right, assign on the left).
        mSwipeAction = SwipeActions(
            getActionFromType(settings.mobileSettings.swipe.action.right.type),
            getActionFromType(settings.mobileSettings.swipe.action.left.type)
        )
    }

    /**
     * No action is sent while any thread is selected or swipe is disabled in settings, but the
     * row is still redrawn in place. An unexpected direction reports an empty action type.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        if (viewHolder is ThreadViewHolder && swipeIsEnable()) {
            val position = viewHolder.adapterPosition
            val swipeAction = mSwipeAction

            if (swipeAction != null) {
                val item = mThreadListAdapter.getItemAtPosition(position)
                // Non-Thread items count as not shared and, below, get no callback at all.
                val isSharedThread = (item as? Thread)?.isShared ?: false

                // For example, a left swipe on a shared thread yields the ASSIGN type whatever the
                // settings say.
                val actionType: String = when (direction) {
                    ItemTouchHelper.LEFT -> if (isSharedThread) TicketingActions.ASSIGN.type else swipeAction.left.type
                    ItemTouchHelper.RIGHT -> if (isSharedThread) TicketingActions.CLOSE.type else swipeAction.right.type
                    else -> ""
                }

                if (item is Thread) {
                    swipedCallback?.invoke(item, actionType)
                }
            }

            // The row was never removed from the data, so removing and re-inserting it at the same
            // position makes RecyclerView rebind it and bring it back from off screen.
            mThreadListAdapter.notifyItemRemoved(position)
            mThreadListAdapter.notifyItemInserted(position)
        } else {
            val position = viewHolder.adapterPosition
            mThreadListAdapter.notifyItemRemoved(position)
            mThreadListAdapter.notifyItemInserted(position)
        }
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        // Super is not called, so only the foreground layout is translated, never the whole item.
        // With swipe off or no settings, nothing is drawn and the row stays put.
        if (viewHolder is ThreadViewHolder && mSettings != null && swipeIsEnable()) {
            val linearLayout =
                viewHolder.view.findViewById<LinearLayout?>(R.id.llForegroundThread) ?: return

            setBackground(viewHolder, dX)

            // Default ItemTouchHelper drawing is applied to the foreground alone, leaving the
            // background layout visible in the gap it uncovers.
            getDefaultUIUtil().onDraw(
                c,
                recyclerView,
                linearLayout,
                dX,
                dY,
                actionState,
                isCurrentlyActive
            )
        }
    }

    /**
     * Runs on every draw frame, picking the left or right action by the sign of dX and filling the
     * background layout with its colour, icon and display name.
     */
    private fun setBackground(viewHolder: ThreadViewHolder, dX: Float) {
        val linearLayout: LinearLayout? =
            viewHolder.view.findViewById(R.id.llBackgroundThread)

        val position = viewHolder.adapterPosition
        val item = mThreadListAdapter.getItemAtPosition(position)
        val isSharedThread = (item as? Thread)?.isShared ?: false

        val context = viewHolder.view.context ?: return
        val currentSwipeAction = mSwipeAction ?: return
        // Shared threads always use the ticketing actions
        val swipeAction =
            if (isSharedThread) SwipeActions(closeTicket, assignTicket) else currentSwipeAction

        linearLayout?.apply {
            visibility = View.VISIBLE

            // Negative dX means the row moves left, so content aligns to the end edge being
            // uncovered; at exactly 0 the previous look is kept.
            if (dX < 0) {
                gravity = Gravity.END

                setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        swipeAction.left.mColor
                    )
                )
                findViewById<ImageView?>(R.id.ivThreadSwipeIcon)?.setImageResource(swipeAction.left.mIcon)
                findViewById<TextView?>(R.id.tvThreadSwipeAction)?.text =
                    swipeAction.left.getDisplayName(
                        context
                    )

            } else if (dX > 0) {
                gravity = Gravity.START

                setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        swipeAction.right.mColor
                    )
                )
                findViewById<ImageView?>(R.id.ivThreadSwipeIcon)?.setImageResource(swipeAction.right.mIcon)
                findViewById<TextView?>(R.id.tvThreadSwipeAction)?.text =
                    swipeAction.right.getDisplayName(
                        context
                    )
            }
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Undoes the foreground translation from onChildDraw, under the same enable check.
        if (viewHolder is ThreadViewHolder && swipeIsEnable()) {
            val linearLayout =
                viewHolder.view.findViewById<LinearLayout?>(R.id.llForegroundThread) ?: return
            getDefaultUIUtil().clearView(linearLayout)
        }
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    /**
     * With no settings yet, the swipe flag defaults to true.
     */
    private fun swipeIsEnable(): Boolean {
        return mThreadListAdapter.selectedThreads.isEmpty() && (mSettings?.mobileSettings?.swipe?.enabled
            ?: true)
    }

    companion object {
        private const val TAG = "[SwipeThreadCallback]"
    }
}
