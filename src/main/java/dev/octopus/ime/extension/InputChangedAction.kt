/*
 * Forwards an input change to the session's inputChanged handler when invoked.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class InputChangedAction(private val session: Session) : () -> Unit {
    override fun invoke() {
        session.inputChanged()
    }
}
