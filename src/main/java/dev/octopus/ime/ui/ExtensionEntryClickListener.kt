package dev.octopus.ime.ui

import android.view.View
import android.widget.Button

/**
 * Holds the click arguments fixed at creation and forwards them, with the clicked view, to
 * handleExtensionClick.
 */
class ExtensionEntryClickListener(
    private val keyboard: KeyboardView, private val entry: KeyboardView.ExtensionEntry,
    private val button: Button, private val id: Long, private val list: List<ExtensionInput>,
) : View.OnClickListener {
    override fun onClick(view: View) = handleExtensionClick(keyboard, entry, button, id, list, view)
}
