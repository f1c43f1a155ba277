/*
 * Removes all child views from the session's combined layout, if one exists.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class ClearCombinedLayout(private val session: Session) : () -> Unit {
    override fun invoke() {
        session.combined?.removeAllViews()
    }
}
