/*
 * Adapts the service's receive method to the engine's snapshot-and-error callback type, passing
 * both values through unchanged.
 */
package dev.octopus.ime.service

import dev.octopus.ime.engine.EngineSnapshot

internal class CancelSyllableReceiver(
    private val service: OctopusInputMethodService
) : (EngineSnapshot?, String?) -> Unit {
    override fun invoke(snapshot: EngineSnapshot?, error: String?) {
        service.receive(snapshot, error)
    }
}
