/*
 * Moves the lookup grid one page forward or back, as fixed when built, without the staleness and
 * loading checks that the swipe handler applies.
 */
package dev.octopus.ime.ui

class LookupPanelPageNav(val panel: LookupPanel, val forward: Boolean, val totalPages: Long, val products: List<LookupPanel.Product>, val state: LookupPanel.State, val pages: Int, val isSessionCurrent: () -> Boolean, val frameLoader: LookupImageLoader) :
    () -> Unit {
    override fun invoke() {
        LookupPanel.renderMoveTo(this.totalPages, this.products, this.state, this.panel, this.pages, this.isSessionCurrent, this.frameLoader, this.panel.gridPage + if (this.forward) 1 else -1)
    }
}
