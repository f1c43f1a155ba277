package dev.octopus.ime.ui

import android.view.View
import android.widget.TextView

/**
 * Forwards the click, with its captured arguments, to LookupPanel.lookupLambda0.
 */
class LookupPanelClickListener0(
    val view: TextView,
    val panel: LookupPanel,
    val value: Long,
    val action: () -> Unit,
) : View.OnClickListener {
    override fun onClick(clicked: View) =
        LookupPanel.lookupLambda0(this.view, this.panel, this.value, this.action, clicked)
}
