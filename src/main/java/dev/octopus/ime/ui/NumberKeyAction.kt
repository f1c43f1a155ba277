/*
 * Dispatches a number-pad key by its label. The symbol key opens symbol page 0, the space, delete
 * and action keys go to their listener calls, and any other label is typed literally.
 */
package dev.octopus.ime.ui

class NumberKeyAction(
    private val label: String, private val keyboard: KeyboardView,
) : () -> Unit {
    override fun invoke() {
        when (label) {
            "符号" -> { keyboard.symbols = true; keyboard.symbolPage = 0; keyboard.drawKeys() }
            "空格" -> keyboard.listener.onLiteral(" ")
            "删除" -> keyboard.listener.onDelete()
            "动作" -> keyboard.listener.onAction()
            else -> keyboard.listener.onLiteral(label)
        }
    }
}
