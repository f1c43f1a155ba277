package dev.octopus.ime.ui

import android.view.View
import android.widget.LinearLayout

/**
 * Captures the layout, state and product so LookupPanel.lookupLambda3 can handle the click.
 */
class LookupPanelClickListener3(
    val layout: LinearLayout,
    val state: LookupPanel.State,
    val panel: LookupPanel,
    val product: LookupPanel.Product,
    val value: Long,
    val action: () -> Unit,
) : View.OnClickListener {
    override fun onClick(clicked: View) =
        LookupPanel.lookupLambda3(this.layout, this.state, this.panel, this.product, this.value, this.action, clicked)
}
