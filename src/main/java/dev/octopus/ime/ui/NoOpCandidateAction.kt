/*
 * A single shared action that does nothing when invoked.
 */
package dev.octopus.ime.ui

object NoOpCandidateAction : () -> Unit {
    override fun invoke() {
    }
}
