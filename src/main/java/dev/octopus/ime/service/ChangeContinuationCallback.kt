/*
 * Forwards an engine snapshot to the service only while the request it answers is still current.
 */
package dev.octopus.ime.service

import dev.octopus.ime.engine.EngineSnapshot

internal class ChangeContinuationCallback(
    private val service: OctopusInputMethodService,
    private val requested: Long
) : (EngineSnapshot?, String?) -> Unit {
    override fun invoke(state: EngineSnapshot?, error: String?) {
        // Drops replies once the service is inactive, replies from an older generation, and
        // replies carrying an error.
        if (!service.active || service.generation != requested || error != null) {
            return
        }
        service.receive(state, error)
    }
}
