/*
 * Forgets a candidate from the candidate control panel once the button is usable and the panel,
 * action and control epoch are all current.
 */
package dev.octopus.ime.ui

import android.widget.Button
import kotlin.jvm.internal.Ref

class ForgetCandidateAction(
    private val forgetRef: Ref.ObjectRef<Button?>, private val keyboard: KeyboardView,
    private val action: KeyboardView.CandidateAction, private val controlEpoch: Long,
) : () -> Unit {
    override fun invoke() {
        val forget = forgetRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property forget has not been initialized")
        if (!forget.isEnabled || !forget.isAttachedToWindow || !forget.isShown ||
            keyboard.panel != "candidateControl" || keyboard.candidateAction != action ||
            controlEpoch != keyboard.candidateControlEpoch) return
        // Once disabled, the check above rejects any second tap.
        forget.isEnabled = false
        // With a window, the request goes through onWindowCandidate and marks the window busy;
        // with no window, onForgetCandidate gets the index, generation and revision.
        action.window?.let {
            if (keyboard.isCurrentCandidateWindow(it) && keyboard.candidateAction == action) {
                keyboard.windowBusy = true
                keyboard.listener.onWindowCandidate(it, action.index, true)
            }
        } ?: keyboard.listener.onForgetCandidate(action.index, action.generation, action.revision)
    }
}
