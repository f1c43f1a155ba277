/*
 * Pairs a file with a SHA-256 string; as a data class it compares by both values.
 */
package dev.octopus.ime.engine

import java.io.File

data class StaticContinuationResource(
    val file: File,
    val sha256: String,
)
