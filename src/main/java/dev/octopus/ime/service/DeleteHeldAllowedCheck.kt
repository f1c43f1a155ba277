/*
 * Wraps the service's held-delete permission check so it can be evaluated later against the
 * captured generation, ticket, connection, selection and revision.
 */
package dev.octopus.ime.service

import android.view.inputmethod.InputConnection
import dev.octopus.ime.engine.DeleteRepeatGate

internal class DeleteHeldAllowedCheck(
    private val service: OctopusInputMethodService,
    private val generation: Long,
    private val ticket: DeleteRepeatGate.Ticket,
    private val connection: InputConnection,
    private val selection: Pair<Int, Int>,
    private val revision: Long?
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The helper takes ticket before generation, unlike the constructor order.
        return OctopusInputMethodService.deleteHeldFromEditorAllowed(
            service,
            ticket,
            generation,
            connection,
            selection,
            revision
        )
    }
}
