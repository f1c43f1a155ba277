/*
 * Wraps beginning a configuration resume as a no-argument function for later invocation.
 */
package dev.octopus.ime.service

internal class ConfigurationResumeBegin(
    private val service: OctopusInputMethodService,
    private val resume: OctopusInputMethodService.ConfigurationResume
) : () -> Unit {
    override fun invoke() {
        service.beginConfigurationResume(resume)
    }
}
