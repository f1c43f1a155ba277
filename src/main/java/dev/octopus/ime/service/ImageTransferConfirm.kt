/*
 * Combines the caller's currency check with the service's target confirmation, short-circuiting
 * when the first fails.
 */
package dev.octopus.ime.service

internal class ImageTransferConfirm(
    private val current: () -> Boolean,
    private val service: OctopusInputMethodService,
    private val target: OctopusInputMethodService.ExtensionTarget,
) : () -> Boolean {
    override fun invoke(): Boolean = current() && service.lookupTargetConfirmed(target)
}
