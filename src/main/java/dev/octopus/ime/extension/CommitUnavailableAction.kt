/*
 * Reports CommitResult.UNAVAILABLE to the given completion callback when invoked.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.api.CommitResult

internal class CommitUnavailableAction(
    private val done: (CommitResult) -> Unit,
) : () -> Unit {
    override fun invoke() {
        done(CommitResult.UNAVAILABLE)
    }
}
