/*
 * Calls onInvalidated with the captured reason on the extension instance, if one exists.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.api.InvalidateReason
import dev.octopus.ime.extension.api.KeyboardExtension

internal class NotifyInvalidated(
    private val instance: KeyboardExtension?,
    private val reason: InvalidateReason,
) : () -> Unit {
    override fun invoke() {
        instance?.onInvalidated(reason)
    }
}
