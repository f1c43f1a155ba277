/*
 * Reports whether the render this check was built with is still current.
 */
package dev.octopus.ime.ui

class LookupPanelPhotoCheck(val panel: LookupPanel, val renderEpoch: Long, val isSessionCurrent: () -> Boolean) :
    () -> Boolean {
    override fun invoke(): Boolean =
        LookupPanel.renderCurrent(this.panel, this.renderEpoch, this.isSessionCurrent)
}
