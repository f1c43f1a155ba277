package dev.octopus.ime.ui

import android.widget.Button
import kotlin.jvm.internal.Ref

/** Toggles the layout panel only while this button is still the current, visible layout
 *  button of the same toolbar epoch (`extensionUiEpoch`) and the toolbar itself is shown. */
internal class ToolbarLayoutToggle(private val epoch: Long, private val keyboardView: KeyboardView, private val layoutButton: Ref.ObjectRef<Button>) : () -> Unit {
    override fun invoke() {
        if (epoch != keyboardView.extensionUiEpoch) return
        // Identity check, because a button replaced within the same epoch must not toggle the
        // panel.
        if (keyboardView.currentLayoutButton !== layoutButton.element) return
        // A detached or hidden button can still deliver a queued click, so that click is ignored.
        if (!layoutButton.element.isAttachedToWindow || !layoutButton.element.isShown) return
        if (!keyboardView.toolbar.isShown) return
        if (keyboardView.panel == "layout") keyboardView.dismissPanel() else keyboardView.openPanel("layout")
    }
}
