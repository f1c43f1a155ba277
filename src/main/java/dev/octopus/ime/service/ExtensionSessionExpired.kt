/*
 * Handles an expired extension login: closes the lookup if it is this target, and asks the user to
 * log in again.
 */
package dev.octopus.ime.service

import dev.octopus.ime.extension.api.InvalidateReason

internal class ExtensionSessionExpired(
    private val service: OctopusInputMethodService,
    private val target: OctopusInputMethodService.ExtensionTarget
) : () -> Unit {
    override fun invoke() {
        if (service.lookup == target) {
            service.closeLookup(true, InvalidateReason.SCOPE_CHANGED)
        }
        // Runs whether or not the lookup matched, and is skipped if there is no keyboard.
        service.keyboard?.showStatus("登录已失效，请在 App 中重新登录")
    }
}
