/*
 * Sends the stored character to the listener as literal text.
 */
package dev.octopus.ime.ui

class LookupLetterAction(
    private val keyboard: KeyboardView, private val c: Char,
) : () -> Unit {
    override fun invoke() = keyboard.listener.onLiteral(c.toString())
}
