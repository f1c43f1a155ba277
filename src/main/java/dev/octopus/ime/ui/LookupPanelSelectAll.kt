/*
 * Toggles every usable photo key at once and redraws the panel with the captured state.
 */
package dev.octopus.ime.ui

class LookupPanelSelectAll(val usable: List<LookupPhotoSelection.Key>, val panel: LookupPanel, val state: LookupPanel.State, val isSessionCurrent: () -> Boolean, val frameLoader: LookupImageLoader) :
    () -> Unit {
    override fun invoke() {
        // Deselects everything when all are already selected, otherwise selects the missing ones.
        val allSelected = this.usable.all { key -> key in this.panel.photos.items }
        // An empty usable list counts as all selected, so nothing changes except the redraw.
        if (allSelected) {
            // Each key is already selected here, so toggle removes it.
            this.usable.forEach(this.panel.photos::toggle)
        } else {
            // toggle refuses adds past nine selections, so only the earliest missing keys in
            // usable order get selected.
            this.usable.filter { it !in this.panel.photos.items }.forEach(this.panel.photos::toggle)
        }
        LookupPanel.renderRedraw(this.panel, this.state, this.isSessionCurrent, this.frameLoader)
    }
}
