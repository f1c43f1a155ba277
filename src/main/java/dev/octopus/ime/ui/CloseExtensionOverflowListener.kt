/*
 * Runs on the next pre-draw and moves focus back to the more or layout button. It does so only
 * when the epoch still matches, the toolbar is still the owner and no panel is open.
 */
package dev.octopus.ime.ui

import android.view.ViewTreeObserver
import android.widget.LinearLayout

class CloseExtensionOverflowListener(
    private val owner: LinearLayout,
    private val epoch: Long,
    private val keyboard: KeyboardView,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed first so it fires only once, even when the focus step is skipped.
        if (owner.viewTreeObserver.isAlive) owner.viewTreeObserver.removeOnPreDrawListener(this)
        if (epoch == keyboard.extensionUiEpoch && keyboard.toolbar === owner && keyboard.panel == null) {
            // Focus is only moved back when the keyboard is not in touch mode
            val source =
                (keyboard.currentMoreButton ?: keyboard.currentLayoutButton)?.takeIf {
                    // The button must be attached, shown, enabled and out of touch mode.
                    it.isAttachedToWindow && it.isShown && it.isEnabled && !it.isInTouchMode
                }
            source?.requestFocus()
        }
        return true
    }
}
