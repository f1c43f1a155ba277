/*
 * Closes the session's channel when invoked as a no-argument callback.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class CloseChannel(private val session: Session) : () -> Unit {
    override fun invoke() {
        session.channel.close()
    }
}
