/*
 * Removes the session's pending search callback from runtime.main, leaving the pendingSearch field
 * itself unchanged.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class RemovePendingSearch(
    private val session: Session,
    private val runtime: ExtensionRuntime,
) : () -> Unit {
    override fun invoke() {
        session.pendingSearch?.let(runtime.main::removeCallbacks)
    }
}
