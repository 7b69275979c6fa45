/*
 * An abstract base for one conversation tab: subclasses supply the icon, title, data loading, view
 * setup and visibility updates. The thread id comes from the constructor and is saved with the
 * fragment's state, then restored if the fragment is recreated without one. Changing the load
 * flags starts updateVisibility on a background coroutine, and changing count notifies the header
 * listener. onActivityCreated starts tryToLoadData, and onResume calls initializeView after a 300
 * ms delay. getTabView turns title, icon and count into a tab header view.
 */
package com.teltador.app.ui.fragment.conversation

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.teltador.app.R
import com.teltador.app.helpers.extension.ifVisible
import com.teltador.app.helpers.extension.setVisibilityState
import com.google.android.material.tabs.TabLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class TabFragment(threadId: String?) : Fragment() {

    /**
     * Every assignment schedules updateVisibility, so a load triggers it twice: once when this is
     * set false and again when it is set true.
     */
    protected var mIsLoaded: Boolean = false
        set(value) {
            field = value
            GlobalScope.launch(Dispatchers.Default) { updateVisibility() }
        }
    /**
     * Only setting this to false schedules updateVisibility; tryToLoadData sets it true, which
     * schedules nothing.
     */
    protected var mViewIsUpdating: Boolean = false
        set(value) {
            field = value
            if (!value) GlobalScope.launch(Dispatchers.Default) { updateVisibility() }
        }

    var count: Int = 0

        set(value) {
            // The listener fires only on a real change, so assigning 3 twice notifies once.
            if (field != value) {
                field = value
                onHeaderTabChangeListener?.invoke()
            }
        }

    @get:DrawableRes
    abstract val icon: Int

    @get:StringRes
    abstract var title: Int

    /**
     * Called when count changes and set through onHeaderTabChangeListener(callback).
     */
    protected var onHeaderTabChangeListener: (() -> Unit)? = null

    var mThreadId: String? = threadId

    fun onHeaderTabChangeListener(callback: () -> Unit) {
        this.onHeaderTabChangeListener = callback
    }

    abstract suspend fun updateVisibility()

    override fun onSaveInstanceState(outState: Bundle) {
        // onCreateView reads this value back under the same key.
        outState.putString(STATE_KEY, mThreadId)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // The work runs in GlobalScope on the Default dispatcher, so it is not cancelled when the
        // fragment stops.
        GlobalScope.launch(Dispatchers.Default) {
            delay(300)
            initializeView()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // tryToLoadData does nothing until both a view and a thread id exist.
        GlobalScope.launch(Dispatchers.Default) {
            tryToLoadData()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The saved id is used only when the fragment has no id, so an id given to the constructor
        // wins over the saved one.
        if (mThreadId == null && savedInstanceState != null) {
            mThreadId = savedInstanceState.getString(STATE_KEY)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    fun getTabView(tabLayout: TabLayout, context: Context, isActive: Boolean): View {
        // Active and inactive tabs differ only in color, title visibility and badge.
        val color = if (isActive) ContextCompat.getColor(context, R.color.blue_light)
        else ContextCompat.getColor(context, R.color.grey_light_75)
        val title = context.getString(title)
        // The badge text is capped only above 10: a count of 10 shows "10", and 11 shows "10+".
        val smsCountFormatted = if (count > 10) "10+" else "${count}"
        var view = LayoutInflater.from(context)
            .inflate(R.layout.row_tab_conversation, tabLayout, false)

        // The title is shown and colored only on the active tab; inactive tabs show just the icon.
        view.findViewById<TextView>(R.id.tvTabTitle)
            ?.setVisibilityState(isActive)
            ?.ifVisible {
                view.findViewById<TextView>(R.id.tvTabTitle)?.text = title
                view.findViewById<TextView>(R.id.tvTabTitle)?.setTextColor(color)
            }

        view.findViewById<ImageView>(R.id.ivTabIcon)?.setImageResource(this.icon)

        view.findViewById<ImageView>(R.id.ivTabIcon)?.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        // The badge appears only on an inactive tab with a positive count. INVISIBLE keeps its
        // space in the row.
        if (count > 0 && !isActive) {
            view.findViewById<CardView>(R.id.cvTabBadge)?.apply { visibility = View.VISIBLE }
            view.findViewById<TextView>(R.id.tvTabBadge)?.apply { text = smsCountFormatted }
        } else {
            view.findViewById<CardView>(R.id.cvTabBadge)?.apply { visibility = View.INVISIBLE }
        }

        return view
    }

    abstract suspend fun initializeView()

    fun dataIsLoaded(): Boolean = mIsLoaded

    abstract suspend fun loadData(threadId: String)

    // Loads only once the view exists and a thread id is known.
    suspend fun tryToLoadData(): Unit = withContext(Dispatchers.Default) {
        mThreadId?.let {
            if (view != null) {
                // The flags are set in this order around loadData; mViewIsUpdating is left true
                // here.
                mIsLoaded = false
                mViewIsUpdating = true

                loadData(it)

                mIsLoaded = true
            }
        }
    }

    companion object {
        private const val STATE_KEY = "thread_id"
    }
}
