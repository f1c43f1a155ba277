package dev.octopus.ime.engine

/**
 * Built from each "fixedSyllables" entry; both fields are required there.
 */
data class FixedSyllable(
    val id: Long,
    val text: String
)

/**
 * Built from each "syllableOptions" entry; only its text is kept.
 */
data class SyllableOption(val text: String)
