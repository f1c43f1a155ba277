package dev.octopus.ime.service

import dev.octopus.ime.engine.EngineSnapshot

internal class CancelSyllableReceiver(
    private val receiver: OctopusInputMethodService
) : (EngineSnapshot?, String?) -> Unit {
    /**
     * Forwards every result, errors included, without any generation or activity check.
     */
    override fun invoke(snapshot: EngineSnapshot?, error: String?) {
        receiver.receive(snapshot, error)
    }
}
