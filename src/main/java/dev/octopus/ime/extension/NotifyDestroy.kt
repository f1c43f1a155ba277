/*
 * Calls onDestroy on the extension instance when invoked, doing nothing if it is null.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.api.KeyboardExtension

internal class NotifyDestroy(private val instance: KeyboardExtension?) : () -> Unit {
    override fun invoke() {
        instance?.onDestroy()
    }
}
