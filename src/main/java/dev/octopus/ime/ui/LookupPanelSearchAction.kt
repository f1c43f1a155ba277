/*
 * Requests a search only when there is a query, and not mid-load unless the query is being edited.
 */
package dev.octopus.ime.ui

class LookupPanelSearchAction(
    val state: LookupPanel.State,
    val hasQuery: Boolean,
    val panel: LookupPanel,
) : () -> Unit {
    override fun invoke(): Unit =
        if ((!this.state.loading || this.state.editingQuery) && this.hasQuery) {
        this.panel.listener.onSearch()
    } else {
        Unit
    }
}
