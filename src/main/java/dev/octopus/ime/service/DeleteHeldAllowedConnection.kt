package dev.octopus.ime.service

import android.view.inputmethod.InputConnection
import dev.octopus.ime.engine.DeleteRepeatGate

internal class DeleteHeldAllowedConnection(
    private val connection: InputConnection,
    private val service: OctopusInputMethodService,
    private val generation: Long,
    private val ticket: DeleteRepeatGate.Ticket,
    private val selection: Pair<Int, Int>,
    private val revision: Long?
) : () -> InputConnection? {
    /**
     * Hands back the connection only while the held delete is still allowed for this generation,
     * ticket, selection and revision. Otherwise it returns null and the step is skipped.
     */
    override fun invoke(): InputConnection? {
        if (!OctopusInputMethodService.deleteHeldFromEditorAllowed(
                service,
                ticket,
                generation,
                connection,
                selection,
                revision
            )
        ) {
            return null
        }
        return connection
    }
}
