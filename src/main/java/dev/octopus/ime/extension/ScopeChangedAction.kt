/*
 * Notifies the runtime that this session's scope has changed when invoked.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class ScopeChangedAction(
    private val runtime: ExtensionRuntime,
    private val session: Session,
) : () -> Unit {
    override fun invoke() {
        runtime.scopeChanged(session)
    }
}
