/*
 * Holds one suggestion's text, its comment, and whether it can be forgotten.
 */
package dev.octopus.ime.engine

data class Candidate(val text: String, val comment: String, val canForget: Boolean = false)
