/*
 * Handles a syllable key in the syllable picker. When drawSyllablePickerLive confirms the picker
 * is still current, it closes the panel and asks the listener to cancel the fixed syllable pin.id
 * for the given generation and revision.
 */
package dev.octopus.ime.ui

import android.widget.Button
import dev.octopus.ime.engine.FixedSyllable
import kotlin.jvm.internal.Ref

class PickerSyllableAction(
    private val keyRef: Ref.ObjectRef<Button?>, private val keyboard: KeyboardView,
    private val pin: FixedSyllable, private val generation: Long, private val revision: Long,
    private val epoch: Long, private val available: Int,
) : () -> Unit {
    override fun invoke() {
        val key = keyRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property key has not been initialized")
        if (drawSyllablePickerLive(keyboard, epoch, generation, revision, available, key)) {
            keyboard.dismissPanel(); keyboard.listener.onCancelSyllable(pin.id, generation, revision)
        }
    }
}
