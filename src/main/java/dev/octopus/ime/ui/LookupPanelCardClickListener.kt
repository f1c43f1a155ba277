package dev.octopus.ime.ui

import android.view.View
import android.widget.LinearLayout

/**
 * Captures the layout, state and product so LookupPanel.onCardClick can handle the click.
 */
class LookupPanelCardClickListener(
    val layout: LinearLayout,
    val state: LookupPanel.State,
    val panel: LookupPanel,
    val product: LookupPanel.Product,
    val renderEpoch: Long,
    val retireGesture: () -> Unit,
) : View.OnClickListener {
    override fun onClick(clicked: View) =
        LookupPanel.onCardClick(this.layout, this.state, this.panel, this.product, this.renderEpoch, this.retireGesture, clicked)
}
