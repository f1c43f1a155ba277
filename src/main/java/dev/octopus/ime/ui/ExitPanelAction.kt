/*
 * Dismisses the open panel from its exit button when candidateControlLive confirms the button,
 * action and control epoch are still current; a null button reference throws.
 */
package dev.octopus.ime.ui

import android.widget.Button
import kotlin.jvm.internal.Ref

class ExitPanelAction(
    private val exitRef: Ref.ObjectRef<Button?>, private val keyboard: KeyboardView,
    private val controlEpoch: Long, private val action: KeyboardView.CandidateAction,
) : () -> Unit {
    override fun invoke() {
        val exit = exitRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property exit has not been initialized")
        if (candidateControlLive(keyboard, controlEpoch, action, exit)) keyboard.dismissPanel()
    }
}
