package dev.octopus.ime.ui

import android.view.View
import android.widget.ScrollView

/** One-shot: after the next layout, restores the saved offset if the same syllable render
 *  (epoch, generation, revision) is still shown in this viewport. */
class NineSideRestoreScroll(private val viewport: ScrollView, private val epoch: Long, private val keyboardView: KeyboardView, private val generation: Long, private val revision: Long, private val savedY: Int) : View.OnLayoutChangeListener {
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // The listener is removed first, so the restore runs at most once even when the checks
        // below fail.
        viewport.removeOnLayoutChangeListener(this)
        if (epoch != keyboardView.syllableEpoch || generation != keyboardView.syllableGeneration || revision != keyboardView.syllableRevision) return
        // The offset is restored only while this viewport is still one of the view's current
        // scrollers.
        if (keyboardView.fixedScroll === viewport || keyboardView.optionScroll === viewport) viewport.scrollTo(0, savedY)
    }
}
