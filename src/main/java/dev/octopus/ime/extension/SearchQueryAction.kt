/*
 * Runs the session's search function with the given query, skipping it when search is null.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class SearchQueryAction(
    private val session: Session,
    private val query: String,
) : () -> Unit {
    override fun invoke() {
        session.search?.invoke(query)
    }
}
