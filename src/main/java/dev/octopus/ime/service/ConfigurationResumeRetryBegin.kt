/*
 * Does the same retry as the apply variant, but the readiness callback begins the resume instead
 * of applying a snapshot.
 */
package dev.octopus.ime.service

import kotlin.jvm.internal.Ref

internal class ConfigurationResumeRetryBegin(
    private val retrying: Ref.BooleanRef,
    private val service: OctopusInputMethodService,
    private val resume: OctopusInputMethodService.ConfigurationResume,
    private val requested: Long
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Writes the outcome into the shared reference before returning it.
        retrying.element = service.retryConfigurationReadiness(
            resume,
            requested,
            {
                service.beginConfigurationResume(resume)
            }
        )
        return retrying.element
    }
}
