/*
 * Nullable, null-defaulted copy of the settings fields, leaving out revision.
 */
package dev.octopus.ime.config

data class KeyboardSettingsPatch(
    val theme: String? = null,
    val layout: String? = null,
    val keyHeightDp: Int? = null,
    val sound: Boolean? = null,
    val haptics: Boolean? = null,
)
