package dev.octopus.ime.ui

class LookupPanelZoomStep(val panel: LookupPanel, val key: LookupPhotoSelection.Key, val forward: Boolean, val album: LookupPanel.Product, val state: LookupPanel.State, val isSessionCurrent: () -> Boolean, val frameLoader: LookupImageLoader) :
    () -> Unit {
    /**
     * Adding the album size before the modulo keeps the index non-negative, so stepping back from
     * 0 with 5 images gives 4.
     */
    override fun invoke() {
        // Steps to the neighbouring image, wrapping around at both ends of the album.
        this.panel.zoom = this.key.copy(
            imageIndex = (this.key.imageIndex + (if (this.forward) 1 else -1) + this.album.images.size) % this.album.images.size,
        )
        LookupPanel.renderRedraw(this.panel, this.state, this.isSessionCurrent, this.frameLoader)
    }
}
