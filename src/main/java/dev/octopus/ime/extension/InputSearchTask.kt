/*
 * Runs the session's search function with the captured query, if a search function is set.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class InputSearchTask(
    private val session: Session,
    private val query: String,
) : () -> Unit {
    override fun invoke() {
        session.search?.invoke(query)
    }
}
