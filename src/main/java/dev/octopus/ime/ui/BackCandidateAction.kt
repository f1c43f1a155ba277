/*
 * Returns from a candidate control panel to the expanded candidate window at its saved viewport,
 * but only while the control, the window and the keyboard state still match.
 */
package dev.octopus.ime.ui

import android.widget.Button
import kotlin.jvm.internal.Ref

class BackCandidateAction(
    private val backRef: Ref.ObjectRef<Button?>, private val keyboard: KeyboardView,
    private val action: KeyboardView.CandidateAction, private val controlEpoch: Long,
) : () -> Unit {
    override fun invoke() {
        // The button reference is filled in after this action is built, and a null element fails
        // like an unset lateinit.
        val back = backRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property back has not been initialized")
        if (!candidateControlLive(keyboard, controlEpoch, action, back) ||
            keyboard.windowBusy || !keyboard.isCurrentCandidateWindow(action.window)) return
        val viewport = action.viewport
        keyboard.invalidateCandidateWindow(false); keyboard.expanded = true
        keyboard.requestCandidateWindow(viewport.offset, viewport); keyboard.drawToolbar(); keyboard.renderTop()
    }
}
