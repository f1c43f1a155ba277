package dev.octopus.ime.service

import android.view.inputmethod.InputConnection
import dev.octopus.ime.engine.DeleteRepeatGate

/**
 * Runnable wrapper for one held-delete step, so the step can be posted to a handler; every
 * captured argument is passed through unchanged.
 */
internal class DeleteHeldRunnable(
    private val service: OctopusInputMethodService,
    private val ticket: DeleteRepeatGate.Ticket,
    private val connection: InputConnection,
    private val flag: Boolean,
    private val requested: Long,
    private val position: Pair<Int, Int>,
    private val revision: Long?
) : Runnable {
    override fun run() {
        OctopusInputMethodService.deleteHeldFromEditorLambda(
            service,
            ticket,
            requested,
            connection,
            position,
            revision,
            flag
        )
    }
}
