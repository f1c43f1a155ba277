/*
 * Turns a swipe direction into a page change of the lookup grid, reusing the values captured when
 * the grid was rendered.
 */
package dev.octopus.ime.ui

class LookupPanelPageMove(val state: LookupPanel.State, val panel: LookupPanel, val renderEpoch: Long, val isSessionCurrent: () -> Boolean, val totalPages: Long, val products: List<LookupPanel.Product>, val pages: Int, val frameLoader: LookupImageLoader) :
    (Boolean) -> Unit {
    override fun invoke(forward: Boolean) {
        // Ignores the swipe when the render is stale or a load is still running.
        if (LookupPanel.renderCurrent(this.panel, this.renderEpoch, this.isSessionCurrent) && !this.state.loading) {
        // The target is one page past gridPage, or one before when moving back, so page 2 becomes
        // 3 or 1.
        LookupPanel.renderMoveTo(
            this.totalPages,
            this.products,
            this.state,
            this.panel,
            this.pages,
            this.isSessionCurrent,
            this.frameLoader,
            this.panel.gridPage + if (forward) 1 else -1,
        )
    }
    }
}
