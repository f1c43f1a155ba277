package dev.octopus.ime.ui

/** `符号` switches to the symbol layer; any other side key is entered literally. */
internal class NineSideSymbolClick(private val text: String, private val keyboardView: KeyboardView) : () -> Unit {
    override fun invoke() {
        // The flag is set before redrawing so that drawKeys renders the symbol layer.
        if (text == "符号") { keyboardView.symbols = true; keyboardView.drawKeys() }
        else keyboardView.listener.onLiteral(text)
    }
}
