/*
 * Allows paging only while the render this check came from is current and nothing is loading.
 */
package dev.octopus.ime.ui

class LookupPanelPagingCheck(val state: LookupPanel.State, val panel: LookupPanel, val renderEpoch: Long, val isSessionCurrent: () -> Boolean) :
    () -> Boolean {
    override fun invoke(): Boolean =
        LookupPanel.renderCurrent(this.panel, this.renderEpoch, this.isSessionCurrent) &&
            !this.state.loading
}
