package dev.octopus.ime.ui

import android.view.View
import android.widget.Button

/**
 * Forwards fixed arguments and the clicked view to ExtensionToolbarSlot.handleToolbarSlotClick and
 * keeps no state of its own.
 */
class ExtensionToolbarSlotClickListener(
    private val id: Long, private val slot: KeyboardView.ExtensionToolbarSlot, private val keyboard: KeyboardView,
    private val button: Button, private val entry: KeyboardView.ExtensionEntry,
) : View.OnClickListener {
    override fun onClick(view: View) =
        KeyboardView.ExtensionToolbarSlot.handleToolbarSlotClick(id, slot, keyboard, button, entry, view)
}
