/*
 * Reports whether the editor currently has a non-empty selection, reading it as plain text.
 */
package dev.octopus.ime.service

import android.view.inputmethod.InputConnection

internal class DeleteHeldHasSelection(private val connection: InputConnection) :
    () -> Boolean {
    override fun invoke(): Boolean {
        return !connection.getSelectedText(0).isNullOrEmpty()
    }
}
