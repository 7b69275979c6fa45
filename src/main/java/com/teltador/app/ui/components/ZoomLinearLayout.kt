/*
 * Pinch-zooms and drags its first child while only observing touch interception, without consuming
 * events. Each event feeds a ScaleGestureDetector, whose onScale changes mScale and shifts mDx/mDy
 * around the pinch focus. The intercept handler tracks one-finger drags when zoomed in, clamps the
 * translation, and applies both values to the child.
 */
package com.teltador.app.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.LinearLayout
import kotlin.math.sign

class ZoomLinearLayout : LinearLayout, ScaleGestureDetector.OnScaleGestureListener {

    private enum class Mode {
        NONE, DRAG, ZOOM
    }

    private val mScaleDetector = ScaleGestureDetector(context, this)
    /**
     * Previous onScale factor; 0 means none is recorded.
     */
    private var mLastScaleFactor = 0f

    // We can be in one of these 3 states
    private var mMode = Mode.NONE

    // Remember some things for dragging
    private var mStartX = 0f
    private var mStartY = 0f
    private var mPrevDx = 0f
    private var mPrevDy = 0f

    // Current translation and scale
    private var mDx = 0f
    private var mDy = 0f
    private var mScale = 1f

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    companion object {
        private const val MIN_ZOOM = 1f
        private const val MAX_ZOOM = 4f
    }

    override fun onInterceptTouchEvent(motionEvent: MotionEvent?): Boolean {
        motionEvent?.let {
            // Let the ScaleGestureDetector inspect all events.
            mScaleDetector.onTouchEvent(it)
            when (it.actionMasked) {
                // Starting at x - mPrevDx makes mDx the old offset plus the finger movement: with
                // mPrevDx -50, a touch down at 200 moved to 230 gives -20.
                MotionEvent.ACTION_DOWN -> if (mScale > 1) {
                    mMode = Mode.DRAG
                    mStartX = it.x - mPrevDx
                    mStartY = it.y - mPrevDy
                }
                MotionEvent.ACTION_MOVE -> if (mMode == Mode.DRAG) {
                    mDx = it.x - mStartX
                    mDy = it.y - mStartY
                }
                MotionEvent.ACTION_POINTER_DOWN -> mMode = Mode.ZOOM
                MotionEvent.ACTION_POINTER_UP -> mMode = Mode.NONE
                MotionEvent.ACTION_UP -> {
                    mMode = Mode.NONE
                    mPrevDx = mDx
                    mPrevDy = mDy
                }
            }
            // Reads as (DRAG and scale at least 1) or ZOOM.
            if ((mMode == Mode.DRAG && mScale >= 1 || mMode == Mode.ZOOM)) {
                val child = child()
                child?.let { view ->
                    parent.requestDisallowInterceptTouchEvent(true)
                    // With the pivot at the top-left, the scaled child overhangs by
                    // width*(scale-1), so mDx is kept in [-that, 0]; a width of 1000 at scale 2
                    // allows -1000..0.
                    val maxCellDx: Float = (view.width * (mScale - 1))
                    val maxDx: Float = -maxCellDx
                    mDx = mDx.coerceAtLeast(maxDx)
                    mDx = mDx.coerceAtMost(0f)
                    val maxCellDy: Float = (view.height * (mScale - 1))
                    val maxDy: Float = -maxCellDy
                    mDy = mDy.coerceAtLeast(maxDy)
                    mDy = mDy.coerceAtMost(0f)
                    applyScaleAndTranslation()
                }
            }
        }
        // Returning false leaves the events to the children.
        return false
    }

    override fun onScale(scaleDetector: ScaleGestureDetector): Boolean {
        val scaleFactor = scaleDetector.scaleFactor
        // A step is applied only when no factor is stored or its sign matches the stored one;
        // otherwise the stored factor is cleared and this step is skipped.
        if (mLastScaleFactor == 0f || sign(scaleFactor) == sign(mLastScaleFactor)) {
            val previousScale: Float = mScale
            val minimumScale = MIN_ZOOM
            val maximumScale =
                MAX_ZOOM
            mScale = mScale.times(scaleFactor)
            mScale = minimumScale.coerceAtLeast(mScale)
            mScale = maximumScale.coerceAtMost(mScale)
            // This is the ratio left after clamping to 1..4: 3.5 times 1.5 clamps to 4, giving a
            // ratio of about 1.14.
            val factoredScale = mScale / previousScale
            mLastScaleFactor = scaleFactor

            // Do our best to keep focus point during zoom
            val focusX = scaleDetector.focusX
            val focusY = scaleDetector.focusY
            // Keeps the content under the focus fixed: mDx 0, focusX 100 and ratio 2 give -100.
            // The child gets this translation on the next intercepted event.
            mDx += (mDx - focusX) * (factoredScale - 1)
            mDy += (mDy - focusY) * (factoredScale - 1)
        } else {
            mLastScaleFactor = 0f
        }
        return true
    }

    override fun onScaleBegin(scaleDetector: ScaleGestureDetector): Boolean {
        return true
    }

    override fun onScaleEnd(scaleDetector: ScaleGestureDetector) {}

    private fun applyScaleAndTranslation() {
        val child = child()
        if (child != null) {
            child.scaleX = mScale
            child.scaleY = mScale
            child.pivotX = 0f
            child.pivotY = 0f
            child.translationX = mDx
            child.translationY = mDy
        }
    }

    private fun child(): View? {
        // Null when there are no children.
        return getChildAt(0)
    }

}
