package dev.octopus.ime.ui

import android.view.View
import android.widget.Button
import dev.octopus.ime.engine.Candidate
import dev.octopus.ime.engine.CandidateWindow

/**
 * Binds the arguments at creation; each long press forwards them, with the pressed view, to
 * handleCandidateLongClick.
 */
class CandidateLongClickListener(
    private val button: Button, private val keyboard: KeyboardView,
    private val index: Int, private val candidate: Candidate, private val window: CandidateWindow?,
    private val limit: Int, private val id: Long,
) : View.OnLongClickListener {
    override fun onLongClick(view: View) =
        handleCandidateLongClick(button, keyboard, index, candidate, window, limit, id, view)
}
