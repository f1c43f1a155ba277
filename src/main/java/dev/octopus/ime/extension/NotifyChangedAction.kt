/*
 * Forwards the session's current draft state to its change listener, if one is set.
 */
package dev.octopus.ime.extension

private class NotifyChangedAction(private val session: ExtensionRuntime.Session) : () -> Unit {
    override fun invoke() {
        session.changed?.invoke(session.draftState)
    }
}
