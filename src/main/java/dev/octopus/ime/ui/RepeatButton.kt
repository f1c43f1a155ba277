package dev.octopus.ime.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.Button

/**
 * A key that acts once on press and, held for 400 ms, repeats every 70 ms through
 * KeyRepeatRunnable. A [heldDelete] key repeats as one held-delete gesture of the listener when
 * it grants one; release or cancel stops it and ends the gesture.
 */
class RepeatButton(
    context: Context,
    private val keyboard: KeyboardView,
    private val heldDelete: Boolean,
    private val onRelease: () -> Unit = {},
    private val action: () -> Unit,
) : Button(context) {
    var repeatArmed = false
        private set
    var isHeldDelete = false
        private set
    var deleteGesture: Any? = null
        private set
    private val repeat = KeyRepeatRunnable(this, keyboard, action)
    private val start = Runnable {
        if (!repeatArmed) return@Runnable
        if (heldDelete) {
            deleteGesture = keyboard.listener.onHeldDeleteStart()
            isHeldDelete = deleteGesture != null
        }
        repeat.run()
    }

    init {
        // Clicks not made by touch (accessibility, performClick) act once.
        setOnClickListener { keyboard.tapped(this); action() }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                stopRepeat()
                isPressed = true
                keyboard.tapped(this)
                action()
                repeatArmed = true
                postDelayed(start, 400L)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopRepeat()
        }
        return true
    }

    fun stopRepeat() {
        val gesture = deleteGesture
        val held = isHeldDelete
        val armed = repeatArmed
        repeatArmed = false; isHeldDelete = false; deleteGesture = null; isPressed = false
        removeCallbacks(start); removeCallbacks(repeat)
        if (held) keyboard.listener.onHeldDeleteStop(gesture)
        if (armed) onRelease()
    }
}
