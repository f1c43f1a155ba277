/*
 * Defers applying a configuration resume with a given snapshot and generation, so the step can be
 * passed around as a plain function.
 */
package dev.octopus.ime.service

import dev.octopus.ime.engine.EngineSnapshot

internal class ConfigurationResumeApply(
    private val service: OctopusInputMethodService,
    private val resume: OctopusInputMethodService.ConfigurationResume,
    private val state: EngineSnapshot,
    private val requested: Long
) : () -> Unit {
    override fun invoke() {
        service.applyConfigurationResume(resume, state, requested)
    }
}
