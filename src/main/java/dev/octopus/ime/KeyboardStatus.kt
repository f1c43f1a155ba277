/*
 * Immutable snapshot of the keyboard's enablement, selection and resource state.
 */
package dev.octopus.ime

public data class KeyboardStatus(
    val enabled: Boolean,
    val selected: Boolean,
    val resourceState: String,
    val sdkVersion: String = "0.3.0-direct.15"
)
