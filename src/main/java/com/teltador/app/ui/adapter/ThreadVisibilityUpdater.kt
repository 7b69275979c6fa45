/*
 * Refreshes three chips on a thread row: share, note and tracking opens. Each chip's visibility
 * follows a condition on the thread. The block passed to ifVisible fills in the chip's content and
 * sets a click that passes the thread id and one ConversationActivity tab to adapter.clickOnChip.
 * The chips are handled independently, so a view missing from the layout skips only that chip.
 */
package com.teltador.app.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import android.graphics.PorterDuff
import com.teltador.app.R
import com.teltador.app.helpers.extension.ifVisible
import com.teltador.app.helpers.extension.setVisibilityState
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.helpers.Helper
import com.teltador.app.ui.activity.ConversationActivity

internal class ThreadVisibilityUpdater(
    private val view: View,
    private val thread: Thread,
    private val adapter: ThreadListAdapter
) : () -> Unit {

    override fun invoke() {
        view.findViewById<LinearLayout>(R.id.llShare)?.setVisibilityState(thread.isShared)?.ifVisible {
            if (thread.assignee != null) {
                Helper.loadImage(view.context, thread.assignee?.pictureUrl, null, view.findViewById<ImageView>(R.id.ivShare))
                // This clears the blue_light tint that the else branch may have put on this same
                // ImageView during an earlier invoke.
                view.findViewById<ImageView>(R.id.ivShare)?.clearColorFilter()
            } else {
                // When there is no assignee, the generic shared icon is tinted with SRC_IN. That
                // recolours the drawable's opaque pixels and keeps its shape.
                view.findViewById<ImageView>(R.id.ivShare)?.setImageResource(R.drawable.ic_shared)
                view.findViewById<ImageView>(R.id.ivShare)?.setColorFilter(
                    ContextCompat.getColor(
                        view.context,
                        R.color.blue_light
                    ), PorterDuff.Mode.SRC_IN
                )
            }

            // The click listeners are set only inside the ifVisible blocks, so a chip whose block
            // does not run keeps whatever listener it had before.
            view.findViewById<LinearLayout>(R.id.llShare)?.setOnClickListener {
                adapter.clickOnChip(
                    view.context,
                    thread.id,
                    ConversationActivity.TabType.CONVERSATION
                )
            }
        }

        view.findViewById<LinearLayout>(R.id.llNote)?.setVisibilityState(thread.haveNote())?.ifVisible {
            // A null notes list gives an empty label. Three notes give "3".
            view.findViewById<TextView>(R.id.tvNoteCount)?.text = thread.notes?.size?.toString() ?: ""
            view.findViewById<LinearLayout>(R.id.llNote)?.setOnClickListener {
                adapter.clickOnChip(
                    view.context,
                    thread.id,
                    ConversationActivity.TabType.NOTES
                )
            }
        }

        // Both conditions must hold. A null trackerCount counts as 0, so null or 0 passes false to
        // setVisibilityState.
        view.findViewById<LinearLayout>(R.id.llTrack)
            ?.setVisibilityState(thread.haveOpens() && (thread.trackerCount ?: 0) > 0)
            ?.ifVisible {
                view.findViewById<TextView>(R.id.tvTrackCount)?.text = thread.trackerCount?.toString()
                view.findViewById<LinearLayout>(R.id.llTrack)?.setOnClickListener {
                    adapter.clickOnChip(
                        view.context,
                        thread.id,
                        ConversationActivity.TabType.ACTIVITY_STREAM
                    )
                }
            }
    }

}
