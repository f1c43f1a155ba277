package dev.octopus.ime.ui

import android.view.View
import android.widget.FrameLayout

/**
 * Captures the layout, state, selection key and loader so LookupPanel.onPhotoClick can handle the
 * click.
 */
class LookupPanelPhotoClickListener(
    val layout: FrameLayout,
    val state: LookupPanel.State,
    val index: Int,
    val pickControl: Boolean,
    val panel: LookupPanel,
    val key: LookupPhotoSelection.Key,
    val renderEpoch: Long,
    val redraw: () -> Unit,
    val loader: LookupImageLoader,
) : View.OnClickListener {
    override fun onClick(clicked: View) =
        LookupPanel.onPhotoClick(this.layout, this.state, this.index, this.pickControl, this.panel, this.key, this.renderEpoch, this.redraw, this.loader, clicked)
}
