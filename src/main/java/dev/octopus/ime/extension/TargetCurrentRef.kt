package dev.octopus.ime.extension

internal class TargetCurrentRef(private val receiver: Any) : () -> Boolean {
    /**
     * receiver must be an ExtensionPlatform; anything else throws ClassCastException on every
     * call.
     */
    override fun invoke(): Boolean = (receiver as ExtensionPlatform).targetCurrent()
}
