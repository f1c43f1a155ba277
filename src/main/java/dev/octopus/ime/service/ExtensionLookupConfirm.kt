/*
 * Asks the service whether the given lookup target is confirmed, as a deferred Boolean check.
 */
package dev.octopus.ime.service

internal class ExtensionLookupConfirm(
    private val service: OctopusInputMethodService,
    private val target: OctopusInputMethodService.ExtensionTarget
) : () -> Boolean {
    override fun invoke(): Boolean {
        return service.lookupTargetConfirmed(target)
    }
}
