package dev.octopus.ime.service

import android.view.inputmethod.InputConnection
import dev.octopus.ime.engine.DeleteRepeatGate

/**
 * Same allowance check as DeleteHeldAllowedConnection, but yields the boolean. All arguments are
 * fixed when this object is created.
 */
internal class DeleteHeldAllowedCheck(
    private val service: OctopusInputMethodService,
    private val requested: Long,
    private val ticket: DeleteRepeatGate.Ticket,
    private val connection: InputConnection,
    private val position: Pair<Int, Int>,
    private val revision: Long?
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return OctopusInputMethodService.deleteHeldFromEditorAllowed(
            service,
            ticket,
            requested,
            connection,
            position,
            revision
        )
    }
}
