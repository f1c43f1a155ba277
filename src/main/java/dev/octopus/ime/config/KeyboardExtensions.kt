/*
 * Bundles a revision with the extension entries and the order and disabled id lists.
 */
package dev.octopus.ime.config

data class KeyboardExtensions(
    val revision: Long,
    val entries: List<KeyboardExtensionInfo>,
    val order: List<String>,
    val disabled: List<String>,
)
