/*
 * Repeats a held key every 70 ms and stops as soon as the button is unarmed, released, detached or
 * hidden.
 */
package dev.octopus.ime.ui

class KeyRepeatRunnable(
    private val button: RepeatButton,
    private val keyboard: KeyboardView,
    private val action: () -> Unit,
) : Runnable {
    override fun run() {
        if (!button.repeatArmed || !button.isPressed || !button.isAttachedToWindow || !button.isShown) {
            button.stopRepeat(); return
        }
        // A held delete key goes to onHeldDelete with its gesture instead of the action.
        if (button.isHeldDelete) keyboard.listener.onHeldDelete(button.deleteGesture) else action()
        if (button.repeatArmed && button.isPressed && button.isAttachedToWindow && button.isShown)
            button.postDelayed(this, 70L)
    }
}
