/*
 * Passes engine continuation replies straight to the service's receive method, errors included,
 * with no staleness check.
 */
package dev.octopus.ime.service

import dev.octopus.ime.engine.EngineSnapshot

internal class ContinuationReceiver(
    private val service: OctopusInputMethodService
) : (EngineSnapshot?, String?) -> Unit {
    override fun invoke(snapshot: EngineSnapshot?, error: String?) {
        service.receive(snapshot, error)
    }
}
