package dev.octopus.ime.service

import dev.octopus.ime.engine.EngineSnapshot

internal class OnUpdateSelectionReceiver(private val service: OctopusInputMethodService) : (EngineSnapshot, String) -> Unit {
    /**
     * Passes snapshot and error unchanged to the shared service.receive handler.
     */
    override fun invoke(snapshot: EngineSnapshot, error: String) { service.receive(snapshot, error) }
}
