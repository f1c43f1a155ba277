/*
 * Cancels a pending image request by setting its cancelled flag, running any upstream cancel hook,
 * then removing the function held in cancel from the session's image requests.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session
import kotlin.jvm.internal.Ref

internal class CancelImageRequest(
    private val cancelled: Ref.BooleanRef,
    private val upstream: Ref.ObjectRef<(() -> Unit)?>,
    private val session: Session,
    private val cancel: Ref.ObjectRef<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        cancelled.element = true
        upstream.element?.invoke()
        // Throws if the cancel reference was never filled in before this runs.
        session.imageRequests.remove(
            cancel.element
                ?: throw UninitializedPropertyAccessException("lateinit property cancel has not been initialized")
        )
    }
}
