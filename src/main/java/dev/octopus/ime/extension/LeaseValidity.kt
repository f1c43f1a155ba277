/*
 * Reports whether a session's lease is valid: the runtime is not closed, the session is the
 * current one, and the platform target is current.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class LeaseValidity(
    private val runtime: ExtensionRuntime,
    private val session: Session,
) : () -> Boolean {
    override fun invoke() = !runtime.closed &&
        runtime.current === session &&
        runtime.platform.targetCurrent()
}
