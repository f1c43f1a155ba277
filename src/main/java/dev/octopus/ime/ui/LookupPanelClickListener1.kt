package dev.octopus.ime.ui

import android.view.View
import android.widget.FrameLayout

/**
 * Captures the layout, state, selection key and loader so LookupPanel.lookupLambda1 can handle the
 * click.
 */
class LookupPanelClickListener1(
    val layout: FrameLayout,
    val state: LookupPanel.State,
    val index: Int,
    val flag: Boolean,
    val panel: LookupPanel,
    val key: LookupPhotoSelection.Key,
    val value: Long,
    val action: () -> Unit,
    val loader: LookupImageLoader,
) : View.OnClickListener {
    override fun onClick(clicked: View) =
        LookupPanel.lookupLambda1(this.layout, this.state, this.index, this.flag, this.panel, this.key, this.value, this.action, this.loader, clicked)
}
