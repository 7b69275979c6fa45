/*
 * Draws a tinted drawable inside a flat, circular card, set up from XML attributes and changeable
 * later through its properties. Each property setter stores its value and then launches a
 * coroutine that applies the change to the inflated image view or to the card background on the
 * main thread. The init block inflates the layout before reading attributes, so the image view
 * exists by the time the first updates from initAttrs run. onMeasure keeps the corner radius at
 * half the width.
 */
package com.teltador.app.ui.components

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.teltador.app.R
import com.teltador.app.helpers.Helper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Icon constructor (context: Context, attrs: AttributeSet) :
    CardView(context, attrs) {

    /**
     * Passed through Helper.intToDp, and the result is set as both the width and the height of the
     * image's layout params.
     */
    var iconSize: Int = IconSize.NORMAL.size
        set(value) {
            field = value
            updateIcon()
        }

    var icon: Int = R.drawable.ic_small_notification
        set(value) {
            field = value
            updateIcon()
        }

    var iconColor: Int = ContextCompat.getColor(context, R.color.grey_light_75)
        set(value) {
            field = value
            updateIcon()
        }

    var iconBackgroundColor: Int = Color.TRANSPARENT
        set(value) {
            field = value
            updateIconBackground()
        }

    init {
        inflate(context, R.layout.icon, this)
        initAttrs(attrs)
        cardElevation = 0f
        preventCornerOverlap = false
        setCardBackgroundColor(Color.TRANSPARENT)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Half the width spec makes the card a circle when width and height match; for example, a
        // 40-pixel spec gives a radius of 20.
        radius = MeasureSpec.getSize(widthMeasureSpec) / 2f
    }

    /**
     * Converts the size on a background dispatcher, then switches to Main for the view changes;
     * the ?. call skips the update if no image view is found.
     */
    private fun updateIcon() = GlobalScope.launch(Dispatchers.Default) {
        val iconDp = Helper.intToDp(iconSize, context)
        withContext(Dispatchers.Main) {
            findViewById<ImageView>(R.id.ivIcon)?.apply {
                setImageResource(icon)
                setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)
                layoutParams.width = iconDp
                layoutParams.height = iconDp
            }
        }
    }

    // Setter forms the callers use; the JVM names keep them apart from the property setters.
    @JvmName("applyIcon") fun setIcon(icon: Int) { this.icon = icon }
    @JvmName("applyIconColor") fun setIconColor(iconColor: Int) { this.iconColor = iconColor }
    @JvmName("applyIconBackgroundColor") fun setIconBackgroundColor(color: Int) { iconBackgroundColor = color }

    /**
     * Launched on Main because changing the card background is a view change.
     */
    private fun updateIconBackground() = GlobalScope.launch(Dispatchers.Main) {
        setCardBackgroundColor(iconBackgroundColor)
    }

    private fun initAttrs(attrs: AttributeSet) {
        val defaultColor = ContextCompat.getColor(context, R.color.grey_light_75)
        val styledAttributes = context?.obtainStyledAttributes(
            attrs,
            listOf(
                R.attr.icon,
                R.attr.iconColor,
                R.attr.sizeIcon,
                R.attr.iconBackgroundColor
            ).toIntArray())
        // Indices follow the order of the array above: 0 is icon, 1 iconColor, 2 sizeIcon and 3
        // iconBackgroundColor. Each assignment goes through its setter and so queues an update.
        iconSize = styledAttributes?.getInt(2, IconSize.NORMAL.size) ?: IconSize.NORMAL.size
        icon = styledAttributes?.getResourceId(0, R.drawable.ic_small_notification)
            ?: R.drawable.ic_small_notification
        iconColor = styledAttributes?.getColor(1, defaultColor) ?: defaultColor
        iconBackgroundColor = styledAttributes?.getColor(3, Color.TRANSPARENT)
            ?: Color.TRANSPARENT
        styledAttributes?.recycle()
    }

    /**
     * Values handed to iconSize, where NORMAL (28) is the default.
     */
    enum class IconSize(val size: Int) {
        NORMAL(28), SMALL(24), TINY(20)
    }
}
