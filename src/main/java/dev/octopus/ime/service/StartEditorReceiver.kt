package dev.octopus.ime.service

import dev.octopus.ime.engine.EngineSnapshot

internal class StartEditorReceiver(private val service: OctopusInputMethodService) : (EngineSnapshot?, String?) -> Unit {
    /**
     * Passes snapshot and text unchanged to the shared service.receive handler.
     */
    override fun invoke(snapshot: EngineSnapshot?, text: String?) { service.receive(snapshot, text) }
}
