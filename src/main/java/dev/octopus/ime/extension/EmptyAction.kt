/*
 * A shared no-op callback for places that need a no-argument action.
 */
package dev.octopus.ime.extension

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
