package dev.octopus.ime.ui

/** `表情` opens the emoji panel and `常用` asks for phrases, both only while panels are allowed. */
internal class ToolbarItemClick(private val name: String, private val keyboardView: KeyboardView) : () -> Unit {
    override fun invoke() {
        // Any other label does nothing. Matching is on the exact label text.
        when (name) {
            "表情" -> { if (keyboardView.panelsAllowed) keyboardView.openPanel("emoji") }
            "常用" -> { if (keyboardView.panelsAllowed) keyboardView.listener.onPhrases() }
            else -> Unit
        }
    }
}
