/*
 * Pairs an optional order list with an optional disabled list, both defaulting to null.
 */
package dev.octopus.ime.config

data class ExtensionSettingsPatch(val order: List<String>? = null, val disabled: List<String>? = null)
