/*
 * Handles the engine's reply to a configuration rebind: stale replies are ignored, bad ones fail
 * the resume, and good ones apply it.
 */
package dev.octopus.ime.service

import dev.octopus.ime.engine.EngineSnapshot

internal class ConfigurationRebindCallback(
    private val resume: OctopusInputMethodService.ConfigurationResume,
    private val requested: Long,
    private val service: OctopusInputMethodService
) : (EngineSnapshot?, String?) -> Unit {
    override fun invoke(state: EngineSnapshot?, error: String?) {
        // Ignores replies superseded by a newer generation or no longer allowed by the service.
        if (
            resume.newGeneration != requested ||
            !service.resumeAllowed(resume)
        ) {
            return
        }
        // Pending commit text counts as invalid, and a null error is traced as invalid-state.
        if (error != null || state == null || state.commit.isNotEmpty()) {
            service.configurationTrace.put("rebindFailure", error ?: "invalid-state")
            service.failConfigurationResume(resume)
            return
        }
        service.applyConfigurationResume(resume, state, requested)
    }
}
