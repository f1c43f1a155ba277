/*
 * Exposes draft state, callbacks for state changes and search strings, and draft actions.
 */
package dev.octopus.ime.extension.api

interface DraftController {
  val state: DraftState

  fun setListener(onChanged: (DraftState) -> Unit, onSearch: (String) -> Unit)

  fun submit()

  fun edit()

  fun `suspend`()

  fun clear()
}
