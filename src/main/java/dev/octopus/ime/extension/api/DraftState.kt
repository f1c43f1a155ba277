/*
 * Holds draft text, query and flags; defaults describe an empty, editing, not-ready draft.
 */
package dev.octopus.ime.extension.api

data class DraftState(
  val display: String = "",
  val query: String = "",
  val ready: Boolean = false,
  val editing: Boolean = true,
  val revision: Long = 0,
)
