/*
 * Checks, when invoked, that the service is still active, on the requested generation, and bound
 * to the same permission-confirmed editor target.
 */
package dev.octopus.ime.service

internal class CommitRestoredAccepted(
    private val service: OctopusInputMethodService,
    private val requested: Long,
    private val target: OctopusInputMethodService.ExtensionTarget,
) : () -> Boolean {
    override fun invoke(): Boolean = service.active && service.generation == requested &&
        service.lookupEditorSame(target) && service.extensionPermissionConfirmed(target)
}
