/*
 * Describes one extension: its id, title, enabled flag, availability and an optional reason.
 */
package dev.octopus.ime.config

data class KeyboardExtensionInfo(
    val id: String,
    val title: String,
    val enabled: Boolean,
    val available: Boolean,
    val unavailableReason: String?,
)
