/*
 * Evaluates the held-delete permission check on demand against the captured generation, ticket,
 * connection, selection and revision.
 */
package dev.octopus.ime.service

import android.view.inputmethod.InputConnection
import dev.octopus.ime.engine.DeleteRepeatGate

internal class DeleteHeldAllowedRecheck(
    private val service: OctopusInputMethodService,
    private val generation: Long,
    private val ticket: DeleteRepeatGate.Ticket,
    private val connection: InputConnection,
    private val selection: Pair<Int, Int>,
    private val revision: Long?
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Ticket comes before generation in the helper's parameter list.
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
