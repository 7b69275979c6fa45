/*
 * Displays a list that mixes single Open events and BulkOpen groups, choosing a layout from each
 * item's runtime class. An Open row shows an avatar, a name, a link or read-email label chosen by
 * whether url is set, and a formatted time. A BulkOpen row shows a count capped at "10+". Only the
 * first bulk row also shows a mute/unmute toggle. The toggle's state lives in mIsMute, seeded once
 * from the data. A click flips that state, invokes the callback registered through
 * onMuteUnMuteClicked and rebinds position 0. openGoogleMapAt builds a geo intent for an Open's
 * coordinates.
 */
package com.teltador.app.ui.adapter.conversation

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.apis.model.thread.message.open.BulkOpen
import com.teltador.app.apis.model.thread.message.open.Open
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.extension.ifVisible
import com.teltador.app.helpers.extension.setVisibilityState
import com.teltador.app.ui.adapter.base.BaseRecyclerViewAdapter

import kotlinx.android.synthetic.main.row_bulk_opens.view.*
import kotlinx.android.synthetic.main.row_opens.view.*

class OpensAdapter : BaseRecyclerViewAdapter() {

    // Both holders keep the row view so binding can reach its synthetic child views.
    private class OpensViewHolder(val view: View) : RecyclerView.ViewHolder(view)
    private class BulkOpensViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    // The ordinals serve as view type ids. NONE marks items of any other class, and
    // onCreateViewHolder inflates the single-open layout for them.
    private enum class OpensListViewTypes {
        NONE,
        OPENS,
        BULK_OPENS;
    }

    // Null until the first bulk row is bound. After that it holds the toggle state for the
    // adapter's lifetime and is not re-read from later data.
    private var mIsMute: Boolean? = null
    private var mOnMuteUnMuteClicked: (() -> Unit)? = null

    // Registers the action run after each toggle click, once mIsMute has already been flipped.
    fun onMuteUnMuteClicked(callback: () -> Unit) {
        mOnMuteUnMuteClicked = callback
    }

    override fun getItemViewType(position: Int): Int {
        return when (val item = getItemAtPosition(position)) {
            is Open -> OpensListViewTypes.OPENS.ordinal
            is BulkOpen -> OpensListViewTypes.BULK_OPENS.ordinal
            else -> OpensListViewTypes.NONE.ordinal
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            OpensListViewTypes.BULK_OPENS.ordinal -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_bulk_opens, parent, false)
                BulkOpensViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.row_opens, parent, false)
                OpensViewHolder(view)
            }
        }
    }

    // A NONE item also gets an OpensViewHolder. Its Open cast fails, so the row stays unbound.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is OpensViewHolder -> {
                val item = getItemAtPosition(position) as? Open ?: return
                displayOpen(item, holder.view)
            }
            is BulkOpensViewHolder -> {
                val item = getItemAtPosition(position) as? BulkOpen ?: return
                displayBulk(item, holder.view)
            }
        }
    }

    private fun displayOpen(item: Open, view: View) {
        val context = view.context
        // The bitmap from item.imageBitmap is wrapped as a drawable and passed to loadImage along
        // with the URL.
        Helper.loadImage(context, item.imageUrl, BitmapDrawable(view.context.resources, item.imageBitmap), view.ivOpenAvatar)
        view.tvOpenName?.text = item.name
        if (item.url != null) {
            view.tvOpenText?.text = view.context?.getString(R.string.click_link)
            view.tvOpenIcon?.setImageResource(R.drawable.ic_link_variant)
        } else {
            view.tvOpenText?.text = view.context?.getString(R.string.read_email)
            view.tvOpenIcon?.setImageResource(R.drawable.ic_eye_outline)
        }
        // The timestamp is multiplied by 1000 before formatting, so a value of 60 reaches
        // formatDate as 60000.
        view.tvOpenDate?.text = Helper.formatDate(item.timestamp * 1000, view.context)
    }

    private fun displayBulk(item: BulkOpen, view: View) {
        val context = view.context ?: return
        val size = item.opens.count()

        view.tvBulkOpensName?.text = item.getName(context)
        view.cvCounter?.setVisibilityState(size > 0)?.ifVisible {
            // For example, 3 opens show "3", 10 show "10", and 12 show "10+".
            view.tvCounter?.text = if (size > 10) "10+" else size.toString()
        }

        view.tvMuteUnMuteNotifications?.setVisibilityState(item.isFirstBulk)?.ifVisible {
            // Seeded only on the first bind. An empty opens list defaults to false, meaning not
            // muted.
            if (mIsMute == null) {
                mIsMute = item.opens.firstOrNull()?.mute ?: false
            }

            // Copies the property into a local so the null check holds for the rest of the block.
            val isMute = mIsMute ?: return@ifVisible

            // The label names the action that reverses the current state, so it shows unmute while
            // muted.
            view.tvMuteUnMuteNotifications?.text = if (isMute) {
                Helper.fromHtml(context.getString(R.string.unmute))
            } else {
                Helper.fromHtml(context.getString(R.string.mute))
            }

            view.tvMuteUnMuteNotifications?.setOnClickListener {
                // Flips the value captured at bind time. notifyItemChanged(0) then rebinds
                // position 0, so the label refreshes only if the first bulk sits there.
                mIsMute = isMute.not()

                mOnMuteUnMuteClicked?.invoke()
                notifyItemChanged(0)
            }
        }

        // The first bulk row gets a 16dp top margin and the others get none. requestLayout makes
        // the changed margin take effect.
        val dif = if (item.isFirstBulk) 16 else 0
        (view.llBulkOpen?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
            params.setMargins(0, Helper.dpToPx(dif, context).toInt(), 0, 0)
            view.requestLayout()
        }
    }

    private fun openGoogleMapAt(context: Context?, open: Open) {
        // Does nothing when the context is missing or either coordinate is null or exactly 0.0.
        if (context == null || open.latitude == null || open.latitude == 0.0f || open.longitude == null || open.longitude == 0.0f) return

        // Builds a geo query of "latitude, longitude" at zoom 15 and limits it to the Google Maps
        // package. The activity starts only if resolveActivity finds a handler, so nothing opens
        // when none is installed.
        val geoUri = Uri.parse("geo:0,0?z=15&q=" + Uri.encode("${open.latitude}, ${open.longitude}"))
        val mapIntent = Intent(Intent.ACTION_VIEW, geoUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        mapIntent.resolveActivity(context.packageManager)?.let {
            context.startActivity(mapIntent)
        }
    }
}
