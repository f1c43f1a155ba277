/*
 * Exposes the platform's targetCurrent check as a no-argument boolean function.
 */
package dev.octopus.ime.extension

internal class TargetCurrentRef(private val platform: ExtensionPlatform) : () -> Boolean {
    override fun invoke(): Boolean = platform.targetCurrent()
}
