package com.teltador.app.ui.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner whose drop-down is opened and closed by code, e.g. from an icon next to it, while its
 * selected view stays hidden.
 */
class TeltadorSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {

    fun showDropDown() {
        performClick()
    }

    /**
     * The spinner has no public call to close its popup; onDetachedFromWindow is the one that
     * dismisses it.
     */
    fun hideDropDown() {
        onDetachedFromWindow()
    }
}
