/*
 * A flat, transparent CardView that wraps an inflated layout with a single TextView. The text and
 * textColor setters each launch a main-thread coroutine that pushes the value into that TextView,
 * and initAttrs goes through the same setters with the XML values. On the first touch of the inner
 * layout, the corner radius becomes half the height, giving pill-shaped ends.
 */
package com.teltador.app.ui.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.teltador.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Button(context: Context, attrs: AttributeSet) : CardView(context, attrs) {
    var text = ""
        set(value) {
            field = value
            updateText()
        }
    var textColor = Color.BLACK
        set(value) {
            field = value
            updateTextColor()
        }

    /**
     * Ensures the radius is computed only once, so later size changes don't update it.
     */
    private var firstClick = true

    init {
        inflate(context, R.layout.button, this)
        initAttrs(attrs)

        setCardBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        cardElevation = 0.0F
        preventCornerOverlap = false

        // The height is only known once laid out, so the pill-shaped radius is set on the first touch
        findViewById<LinearLayout>(R.id.llButton).setOnTouchListener { _, _ ->
            if (firstClick) {
                firstClick = false
                radius = height / 2.0F
            }
            // Returning false leaves the touch unconsumed, so normal click handling still runs.
            return@setOnTouchListener false
        }
    }

    /**
     * Posting to Main lets the setter be called from any thread.
     */
    private fun updateText() = GlobalScope.launch(Dispatchers.Main) {
        findViewById<TextView>(R.id.tvButton)?.text = text
    }

    private fun updateTextColor() = GlobalScope.launch(Dispatchers.Main) {
        findViewById<TextView>(R.id.tvButton)?.setTextColor(textColor)
    }

    private fun initAttrs(attrs: AttributeSet) {
        // Indices follow the array order: 0 is text and 1 is textColor; a missing text becomes an
        // empty string.
        context?.obtainStyledAttributes(attrs, listOf(R.attr.text, R.attr.textColor).toIntArray())?.apply {
            text = getString(0) ?: ""
            textColor = getColor(1, Color.BLACK)
            recycle()
        }
    }
}
