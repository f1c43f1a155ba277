package dev.octopus.ime.engine

/**
 * Built from each "fixedSyllables" entry; both fields are required there.
 */
data class FixedSyllable(
    val id: Long,
    val text: String
)
