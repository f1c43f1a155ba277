package dev.octopus.ime.ui

import android.view.View
import android.widget.TextView

/**
 * A tap on a text of the panel; LookupPanel.onTap runs it only for the current render.
 */
class LookupPanelTapListener(
    val view: TextView,
    val panel: LookupPanel,
    val renderEpoch: Long,
    val run: () -> Unit,
) : View.OnClickListener {
    override fun onClick(clicked: View) =
        LookupPanel.onTap(this.view, this.panel, this.renderEpoch, this.run, clicked)
}
