/*
 * Opens a panel by mode, sending phrases and clipboard to the listener and any other mode to
 * openPanel.
 */
package dev.octopus.ime.ui

class PanelModeAction(
    private val mode: String, private val keyboard: KeyboardView,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            "phrases" -> keyboard.listener.onPhrases()
            "clipboard" -> keyboard.listener.onClipboard()
            else -> keyboard.openPanel(mode)
        }
    }
}
