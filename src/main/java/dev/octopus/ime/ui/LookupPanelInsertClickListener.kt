package dev.octopus.ime.ui

import android.view.View
import android.widget.LinearLayout

/**
 * Captures the layout, state and product so LookupPanel.onInsertClick can handle the click.
 */
class LookupPanelInsertClickListener(
    val layout: LinearLayout,
    val state: LookupPanel.State,
    val panel: LookupPanel,
    val product: LookupPanel.Product,
    val renderEpoch: Long,
    val redraw: () -> Unit,
) : View.OnClickListener {
    override fun onClick(clicked: View) =
        LookupPanel.onInsertClick(this.layout, this.state, this.panel, this.product, this.renderEpoch, this.redraw, clicked)
}
