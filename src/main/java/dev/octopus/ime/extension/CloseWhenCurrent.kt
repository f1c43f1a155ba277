/*
 * Closes the session with the argument true, but only while that session is still current.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class CloseWhenCurrent(private val session: Session) : () -> Unit {
    override fun invoke() {
        if (session.isCurrent) session.close(true)
    }
}
