/*
 * Retries the configuration readiness check, applying the resume with the captured snapshot once
 * it is ready.
 */
package dev.octopus.ime.service

import dev.octopus.ime.engine.EngineSnapshot
import kotlin.jvm.internal.Ref

internal class ConfigurationResumeRetry(
    private val retrying: Ref.BooleanRef,
    private val service: OctopusInputMethodService,
    private val resume: OctopusInputMethodService.ConfigurationResume,
    private val requested: Long,
    private val state: EngineSnapshot
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The outcome goes into the shared BooleanRef, so whoever created the reference can read
        // it after invoking.
        retrying.element = service.retryConfigurationReadiness(
            resume,
            requested,
            {
                service.applyConfigurationResume(resume, state, requested)
            }
        )
        return retrying.element
    }
}
