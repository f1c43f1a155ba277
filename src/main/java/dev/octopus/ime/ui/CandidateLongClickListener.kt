package dev.octopus.ime.ui

import android.view.View
import android.widget.Button
import dev.octopus.ime.engine.Candidate
import dev.octopus.ime.engine.CandidateWindow

/**
 * A long press on a candidate of the strip or the expanded window drawn under [epoch]; see
 * handleCandidateLongClick.
 */
class CandidateLongClickListener(
    private val button: Button, private val keyboard: KeyboardView,
    private val index: Int, private val candidate: Candidate, private val window: CandidateWindow?,
    private val count: Int, private val epoch: Long,
) : View.OnLongClickListener {
    override fun onLongClick(view: View) =
        handleCandidateLongClick(button, keyboard, index, candidate, window, count, epoch, view)
}
