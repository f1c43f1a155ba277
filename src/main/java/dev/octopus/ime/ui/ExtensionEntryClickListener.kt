package dev.octopus.ime.ui

import android.view.View
import android.widget.Button

/**
 * A tap on an overflow extension entry drawn under [epoch] from [overflow]; see
 * handleExtensionClick.
 */
class ExtensionEntryClickListener(
    private val keyboard: KeyboardView, private val entry: KeyboardView.ExtensionEntry,
    private val button: Button, private val epoch: Long, private val overflow: List<ExtensionInput>,
) : View.OnClickListener {
    override fun onClick(view: View) = handleExtensionClick(keyboard, entry, button, epoch, overflow, view)
}
