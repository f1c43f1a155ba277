/*
 * Sends a Delete key press to the editor, the first half of a held-delete keystroke.
 */
package dev.octopus.ime.service

import android.view.KeyEvent
import android.view.inputmethod.InputConnection

internal class DeleteHeldKeyDown(private val connection: InputConnection) : () -> Unit {
    override fun invoke() {
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }
}
