/*
 * Chooses the stock entry at index and redraws, leaving the picker open.
 */
package dev.octopus.ime.ui

class LookupPanelStockSelect(val panel: LookupPanel, val index: Int, val redraw: () -> Unit) :
    () -> Unit {
    override fun invoke() {
        this.panel.stockPoint = this.index
        this.redraw()
    }
}
