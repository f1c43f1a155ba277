/*
 * Holds keyboard settings with defaults; validate throws IllegalArgumentException for an unknown
 * theme or layout.
 */
package dev.octopus.ime.config

data class KeyboardSettings(
    val theme: String = "system",
    val layout: String = "qwerty",
    val keyHeightDp: Int = 47,
    val sound: Boolean = false,
    val haptics: Boolean = true,
    val revision: Long = 0L,
) {
    internal fun validate() {
        require(theme in setOf("system", "light", "dark")) { "INVALID_CONFIG: theme" }
        require(layout in setOf("qwerty", "nine")) { "UNSUPPORTED: layout" }
        // Inclusive range: 44 and 56 pass, 43 or 57 throw.
        require(keyHeightDp in 44..56) { "INVALID_CONFIG: keyHeightDp" }
    }
}
