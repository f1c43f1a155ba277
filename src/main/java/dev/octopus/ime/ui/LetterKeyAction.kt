/*
 * Sends a letter key, literally in symbol mode, or otherwise as a key that is uppercased under
 * shift.
 */
package dev.octopus.ime.ui

import java.util.Locale

class LetterKeyAction(
    private val keyboard: KeyboardView, private val value: String,
) : () -> Unit {
    override fun invoke() {
        if (keyboard.symbols) keyboard.listener.onLiteral(value)
        else {
            keyboard.listener.onKey(if (keyboard.shifted) value.uppercase(Locale.ROOT) else value)
            // Shift without caps lock clears after one letter.
            if (keyboard.shifted && !keyboard.capsLocked) { keyboard.shifted = false; keyboard.drawKeys() }
        }
    }
}
