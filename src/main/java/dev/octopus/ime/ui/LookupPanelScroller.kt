/*
 * Lets a vertical scroll view also turn pages by horizontal swipe. On touch down it records the
 * start point and the panel's horizontalPage action. A wide, mostly horizontal move then claims
 * the gesture, and lifting the finger calls that action with the direction. retireGesture drops a
 * pending swipe.
 */
package dev.octopus.ime.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.ScrollView

class LookupPanelScroller(context: Context, private val panel: LookupPanel) : ScrollView(context) {
    private var downX = 0f
    private var downY = 0f
    /**
     * The page action captured at touch down; null means this gesture cannot page.
     */
    private var captured: ((Boolean) -> Unit)? = null
    private var paging = false

    // Takes over clearly horizontal swipes so they turn pages instead of scrolling.
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                paging = false
                captured = panel.horizontalPage
            }
            // A second finger cancels any swipe, so multi-touch is never read as paging.
            MotionEvent.ACTION_POINTER_DOWN -> {
                paging = false
                captured = null
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.x - downX
                val deltaY = event.y - downY
                // Needs more than 48 dp sideways with vertical drift under 60% of it, so a 100 px
                // sideways move allows less than 60 px of vertical drift.
                if (captured != null && kotlin.math.abs(deltaX) > panel.dp(48) && kotlin.math.abs(deltaY) < kotlin.math.abs(deltaX) * .6f) {
                    paging = true
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Until a swipe is claimed, touches scroll normally.
        if (!paging) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_UP -> {
                val action = captured
                captured = null
                paging = false
                performClick()
                // Lifting to the left of the start point counts as forward.
                action?.invoke(event.x < downX)
            }
            MotionEvent.ACTION_CANCEL -> {
                captured = null
                paging = false
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    fun retireGesture() {
        captured = null
        paging = false
    }
}
