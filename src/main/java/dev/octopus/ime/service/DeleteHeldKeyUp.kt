/*
 * Sends the Delete key release that completes the press sent by the key-down step.
 */
package dev.octopus.ime.service

import android.view.KeyEvent
import android.view.inputmethod.InputConnection

internal class DeleteHeldKeyUp(private val connection: InputConnection) : () -> Unit {
    override fun invoke() {
        connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
    }
}
