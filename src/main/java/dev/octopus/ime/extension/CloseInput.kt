/*
 * Closes the session's input when invoked, skipping it if input is null.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class CloseInput(private val session: Session) : () -> Unit {
    override fun invoke() {
        session.input?.close()
    }
}
