/*
 * Guards an action captured during one render, refusing it once the panel re-renders or leaves its
 * window.
 */
package dev.octopus.ime.ui

class LookupPanelActionCheck(
    val panel: LookupPanel,
    val renderEpoch: Long,
    val requireSession: Boolean,
    val isSessionCurrent: () -> Boolean,
) : () -> Boolean {
    /**
     * The session check runs only when requireSession is set.
     */
    override fun invoke(): Boolean =
        this.panel.epoch == this.renderEpoch &&
            this.panel.isAttachedToWindow &&
            (!this.requireSession || LookupPanel.renderCurrent(this.panel, this.renderEpoch, this.isSessionCurrent))
}
