/*
 * Allows sharing only while the render this check came from is current and no load is running.
 */
package dev.octopus.ime.ui

class LookupPanelShareCheck(val state: LookupPanel.State, val panel: LookupPanel, val renderEpoch: Long, val isSessionCurrent: () -> Boolean) :
    () -> Boolean {
    override fun invoke(): Boolean =
        LookupPanel.renderCurrent(this.panel, this.renderEpoch, this.isSessionCurrent) &&
            !this.state.loading
}
