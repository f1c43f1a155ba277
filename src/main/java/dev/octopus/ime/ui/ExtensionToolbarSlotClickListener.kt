package dev.octopus.ime.ui

import android.view.View
import android.widget.Button

/**
 * A tap on a direct toolbar extension slot drawn under [epoch]; see
 * ExtensionToolbarSlot.handleToolbarSlotClick.
 */
class ExtensionToolbarSlotClickListener(
    private val epoch: Long, private val slot: KeyboardView.ExtensionToolbarSlot, private val keyboard: KeyboardView,
    private val button: Button, private val entry: KeyboardView.ExtensionEntry,
) : View.OnClickListener {
    override fun onClick(view: View) =
        KeyboardView.ExtensionToolbarSlot.handleToolbarSlotClick(epoch, slot, keyboard, button, entry, view)
}
