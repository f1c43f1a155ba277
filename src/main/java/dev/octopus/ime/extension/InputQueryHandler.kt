package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class InputQueryHandler(
    private val session: Session,
    private val runtime: ExtensionRuntime,
) : (String) -> Unit {
    override fun invoke(query: String) {
        if (!session.isCurrent) return
        // Drops the scheduled search and cancels channel work so results for an older query cannot
        // follow this one.
        session.pendingSearch?.let(runtime.main::removeCallbacks)
        session.pendingSearch = null
        session.channel.cancel()
        // A blank query cannot be searched again. Like suspend, the suspended input ends editing,
        // so the results show alone under the submitted query until it is edited again.
        session.draftState = session.draftState.copy(
            display = query,
            query = query,
            ready = query.isNotBlank(),
            editing = false,
        )
        session.input?.allowResubmit()
        session.input?.suspendInput()
        session.notifyChanged()
        session.mount()
        // Currency is checked again after notifyChanged and mount, so a session that stopped being
        // current queues no search.
        if (session.isCurrent) session.callback(SearchQueryAction(session, query))
    }
}
