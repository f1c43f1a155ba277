/*
 * Closes the syllable picker from its back button. It acts only while drawSyllablePickerLive
 * confirms that the epoch, generation, revision, available value and button still match, and a
 * null button reference throws.
 */
package dev.octopus.ime.ui

import android.widget.Button
import kotlin.jvm.internal.Ref

class PickerBackAction(
    private val backRef: Ref.ObjectRef<Button?>, private val keyboard: KeyboardView,
    private val epoch: Long, private val generation: Long, private val revision: Long, private val available: Int,
) : () -> Unit {
    override fun invoke() {
        val back = backRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property back has not been initialized")
        if (drawSyllablePickerLive(keyboard, epoch, generation, revision, available, back))
        keyboard.dismissPanel()
    }
}
