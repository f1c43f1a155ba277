package dev.octopus.ime.service

import android.view.inputmethod.InputConnection
import dev.octopus.ime.engine.DeleteRepeatGate

/**
 * Runs one held-delete step as a Runnable, so the step can be posted to a handler.
 */
internal class DeleteHeldRunnable(
    private val service: OctopusInputMethodService,
    private val ticket: DeleteRepeatGate.Ticket,
    private val connection: InputConnection,
    private val password: Boolean,
    private val generation: Long,
    private val selection: Pair<Int, Int>,
    private val revision: Long?
) : Runnable {
    override fun run() {
        OctopusInputMethodService.deleteHeldFromEditorInBackground(
            service,
            ticket,
            generation,
            connection,
            selection,
            revision,
            password
        )
    }
}
