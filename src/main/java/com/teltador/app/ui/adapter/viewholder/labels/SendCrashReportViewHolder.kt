/*
 * Row view holder that, on tap, throws and immediately catches an exception carrying the current
 * user id, passes it to Logger.error and shows a confirmation toast. Taps are throttled so this
 * runs at most once per 30 seconds.
 */
package com.teltador.app.ui.adapter.viewholder.labels

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.apis.gapi.Gapi
import com.teltador.app.helpers.Logger

class SendCrashReportViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.row_send_crash_report, parent, false)
) {

    /**
     * Epoch millis until which taps are ignored. For example, a tap at t=1000 sets 31000, so a tap
     * at 20000 returns early and one at 31001 goes through.
     */
    private var clickEnabledAt = 0L

    init {
        itemView.setOnClickListener { sentManualCrash() }
    }

    private fun sentManualCrash() {
        // Check click speed
        if (System.currentTimeMillis() > clickEnabledAt) {
            // Reset it to the next 30 seconds
            clickEnabledAt = System.currentTimeMillis() + 30_000
        } else {
            return
        }

        try {
            // Throwing here gives the logged Throwable a stack trace from this method.
            throw RuntimeException("Manual crash from ${Gapi.currentUserId()}")
        } catch (e: Throwable) {
            Logger.error("[Acme]", "Exception: ${e.localizedMessage}", e)
            itemView.context?.let {
                Toast.makeText(it, it.getString(R.string.manual_crash_sent), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
