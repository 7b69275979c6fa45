/*
 * View helpers that toggle between VISIBLE and GONE, run a callback only at an exact visibility,
 * and measure a view's unconstrained width. The visibility helpers return the same view, so calls
 * can be chained.
 */
package com.teltador.app.helpers.extension

import android.view.View

inline fun View.setVisibilityState(state: Boolean): View {
    return apply {
        // false gives GONE, not INVISIBLE, so the view stops taking layout space.
        visibility = if (state) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }
}

private fun View.ifVisibility(visibility: Int, callback: () -> Unit): View {
    return this.apply {
        // Exact equality: an INVISIBLE view does not trigger the GONE callback.
        if (this.visibility == visibility) callback()
    }
}

// if this view#isVisible
fun View.ifVisible(callback: () -> Unit): View {
    return ifVisibility(View.VISIBLE, callback)
}

// if this view#isGone
fun View.ifGone(callback: () -> Unit): View {
    return ifVisibility(View.GONE, callback)
}

// if this view#isInvisible
fun View.ifInvisible(callback: () -> Unit): View {
    return ifVisibility(View.INVISIBLE, callback)
}

fun View.computeMeasuredWidth(): Int {
    // A spec of 0 means UNSPECIFIED with size 0, so the view reports its wanted width, replacing
    // its stored measured size.
    measure(0, 0)
    return measuredWidth
}
