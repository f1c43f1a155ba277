/*
 * Supplies the service's input connection at call time, so callers get whichever editor is bound
 * then, possibly null.
 */
package dev.octopus.ime.service

import android.view.inputmethod.InputConnection

internal class CommitRestoredConnection(private val service: OctopusInputMethodService) :
    () -> InputConnection? {
    override fun invoke(): InputConnection? {
        return service.currentInputConnection
    }
}
