/*
 * Chooses the stock entry at index, hides the picker, then redraws so both changes show.
 */
package dev.octopus.ime.ui

class LookupPanelStockPickAndClose(val panel: LookupPanel, val index: Int, val redraw: () -> Unit) :
    () -> Unit {
    override fun invoke() {
        this.panel.stockPoint = this.index
        this.panel.stockPicker = false
        this.redraw()
    }
}
