/*
 * Cancels the session's current transfer, or does nothing when no transfer is set.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class CancelTransfer(private val session: Session) : () -> Unit {
    override fun invoke() {
        session.transfer?.cancel()
    }
}
