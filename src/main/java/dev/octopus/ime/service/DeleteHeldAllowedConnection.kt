package dev.octopus.ime.service

import android.view.inputmethod.InputConnection
import dev.octopus.ime.engine.DeleteRepeatGate

internal class DeleteHeldAllowedConnection(
    private val connection: InputConnection,
    private val service: OctopusInputMethodService,
    private val requested: Long,
    private val ticket: DeleteRepeatGate.Ticket,
    private val position: Pair<Int, Int>,
    private val revision: Long?
) : Function0<InputConnection?> {
    /**
     * Hands back the connection only while the held delete is still allowed for this generation,
     * ticket, position and revision. Otherwise it returns null and the step is skipped.
     */
    override fun invoke(): InputConnection? {
        if (!OctopusInputMethodService.deleteHeldFromEditorAllowed(
                service,
                ticket,
                requested,
                connection,
                position,
                revision
            )
        ) {
            return null
        }
        return connection
    }
}
