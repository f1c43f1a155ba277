/*
 * Dispatches a bottom-row key by its label: "123" switches to symbols and redraws, the space key
 * goes to onSpace, and any other label switches language.
 */
package dev.octopus.ime.ui

class BottomRowKeyAction(
    private val text: String, private val keyboard: KeyboardView,
) : () -> Unit {
    override fun invoke() {
        when (text) {
            "123" -> { keyboard.symbols = true; keyboard.drawKeys() }
            "空格" -> keyboard.listener.onSpace()
            else -> keyboard.listener.onLanguage()
        }
    }
}
