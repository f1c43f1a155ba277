/*
 * Connects the DraftController API to an ExtensionRuntime.Session. Reads return
 * session.draftState, and setListener stores the callbacks on the session. Each action first
 * checks that the session is current. It then changes the session's input and draftState, calls
 * notifyChanged and finally mounts.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.api.DraftController
import dev.octopus.ime.extension.api.DraftState

internal class QueryDraftController(
    private val session: ExtensionRuntime.Session,
) : DraftController {
    override val state: DraftState
        get() = session.draftState

    override fun setListener(
        onChanged: (DraftState) -> Unit,
        onSearch: (String) -> Unit,
    ) {
        session.changed = onChanged
        session.search = onSearch
    }

    override fun edit() {
        if (!session.isCurrent) {
            return
        }
        // A null input or a closed input is not reusable, so in either case a fresh input is
        // created and started.
        val reusable = session.input?.isClosed?.not() == true
        if (!reusable) {
            session.createInput()
            session.input?.start()
        } else {
            session.input?.resumeInput()
        }
        session.draftState = session.draftState.copy(editing = true)
        session.notifyChanged()
        session.mount()
    }

    override fun submit() {
        if (!session.isCurrent) {
            return
        }
        // While editing, submit goes to the input's action. Otherwise only a ready draft sends its
        // query to the search listener, and any other state does nothing.
        if (session.draftState.editing) {
            session.input?.onAction()
        } else if (session.draftState.ready) {
            session.callback { session.search?.invoke(session.draftState.query) }
        }
    }

    override fun clear() {
        if (!session.isCurrent) {
            return
        }
        session.resetBusiness()
        // Currency is checked again after resetBusiness and after close, so the remaining steps
        // are skipped if the session stops being current partway through.
        if (!session.isCurrent) {
            return
        }
        session.input?.close()
        if (!session.isCurrent) {
            return
        }
        // The draft resets to defaults but keeps counting revisions, so revision 3 becomes 4.
        session.draftState = DraftState(revision = session.draftState.revision + 1)
        session.createInput()
        session.notifyChanged()
        session.mount()
        session.input?.start()
    }

    override fun suspend() {
        if (!session.isCurrent) {
            return
        }
        session.input?.suspendInput()
        session.draftState = session.draftState.copy(editing = false)
        session.notifyChanged()
        session.mount()
    }
}
