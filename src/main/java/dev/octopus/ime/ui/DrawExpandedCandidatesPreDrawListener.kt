/*
 * Retries drawing the expanded candidate window on each pre-draw until drawExpandedCandidatesLive
 * succeeds or the state it was built under goes stale. After that it restores the saved scroll
 * position.
 */
package dev.octopus.ime.ui

import android.view.ViewTreeObserver
import android.widget.ScrollView
import dev.octopus.ime.engine.CandidateWindow

class DrawExpandedCandidatesPreDrawListener(
    private val drawEpoch: Long,
    private val keyboard: KeyboardView,
    private val window: CandidateWindow,
    private val viewport: KeyboardView.CandidateViewport,
    private val scroll: ScrollView,
    private val available: Int,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        val ok =
            drawEpoch == keyboard.windowDrawEpoch && keyboard.expanded && !keyboard.windowBusy &&
                keyboard.isCurrentCandidateWindow(window) && keyboard.returningViewport == viewport
        // A stale state removes the listener without drawing, while a current state keeps it
        // registered until the draw succeeds.
        if (!ok || drawExpandedCandidatesLive(drawEpoch, keyboard, available, window, scroll)) {
            scroll.viewTreeObserver.removeOnPreDrawListener(this)
            if (ok) { scroll.scrollTo(0, viewport.scrollY); keyboard.returningViewport = null }
        }
        return true
    }
}
