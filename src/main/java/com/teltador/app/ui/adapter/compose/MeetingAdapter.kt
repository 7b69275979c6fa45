/*
 * Shows Meeting items in rows inflated from row_meeting and filters them by title through the base
 * adapter's searchInItems. It reports a tapped meeting to the single callback set through
 * onMeetingSelected; each call replaces the callback set before it.
 */
package com.teltador.app.ui.adapter.compose

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.apis.model.compose.Meeting
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MeetingAdapter : BaseRecyclerViewAdapter() {

  override val mCanPerformSearchOnList = true

  private var mOnMeetingSelected: ((Meeting) -> Unit)? = null

  fun onMeetingSelected(callback: ((Meeting) -> Unit)) {
    mOnMeetingSelected = callback
  }

  suspend fun search(str: String) =
    withContext(Dispatchers.Default) {
      // The query and each title are lowercased with the same default locale, so "Team" matches
      // the title "Weekly team sync".
      val searchLower = str.toLowerCase(Locale.getDefault())

      searchInItems {
        (it as? Meeting)?.let { meeting ->
          meeting.meetingTitle.toLowerCase(Locale.getDefault()).contains(searchLower)
        } ?: false
      }
    }

  private class MeetingViewHolder(val view: View) : RecyclerView.ViewHolder(view)

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
    MeetingViewHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.row_meeting, parent, false))

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    /**
     * A holder or item of another type is left unbound rather than failing a cast.
     */
    val viewHolder = holder as? MeetingViewHolder ?: return
    val meeting = getItemAtPosition(position) as? Meeting ?: return

    viewHolder.view.run {
      findViewById<TextView>(R.id.tvMeetingTitle)?.text = meeting.meetingTitle
      // The listener is set again on every bind, so a recycled row reports its current meeting;
      // taps do nothing until a callback is set.
      setOnClickListener { mOnMeetingSelected?.invoke(meeting) }
    }
  }

  override fun getItemViewType(position: Int): Int = 0
}
