/*
 * Stops the key repeat of the given button when invoked.
 */
package dev.octopus.ime.ui

class CancelRepeatAction(
    private val button: RepeatButton,
) : () -> Unit {
    override fun invoke() {
        button.stopRepeat()
    }
}
