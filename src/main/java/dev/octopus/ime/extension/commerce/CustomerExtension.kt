/*
 * Runs a customer lookup panel for a keyboard extension session and keeps it in step with the
 * session's draft and results. The panel's buttons and the draft's listeners go through request or
 * guarded. request has CustomerSession prepare a call, sends it on the active session and applies
 * the reply to the model before render redraws. Shared state is the session, the accepted
 * ResultRef, the model and an epoch counter. Each new request, back/info step, draft revision
 * change and clear bumps epoch, so replies holding an older ticket are dropped. Any exception
 * inside guarded closes the session and clears everything.
 */
package dev.octopus.ime.extension.commerce

import android.content.Context
import android.view.View
import dev.octopus.ime.extension.api.DraftState
import dev.octopus.ime.extension.api.ExtensionHost
import dev.octopus.ime.extension.api.ExtensionSession
import dev.octopus.ime.extension.api.InvalidateReason
import dev.octopus.ime.extension.api.KeyboardExtension
import dev.octopus.ime.extension.api.ResultRef
import dev.octopus.ime.ui.CustomerPanel
import dev.octopus.ime.ui.LookupPanel
import org.json.JSONObject

class CustomerExtension : KeyboardExtension() {
    private var context: Context? = null
    private var session: ExtensionSession? = null
    private var panel: CustomerPanel? = null
    private var draft = DraftState()
    private var result: ResultRef? = null
    private val model = CustomerSession()
    /**
     * Generation counter: a request takes ++epoch as its ticket, and any later increment makes
     * live() false for that ticket.
     */
    private var epoch = 0L
    private var uiError: LookupPanel.Error? = null

    override fun onCreate(host: ExtensionHost) {
        context = host.uiContext
    }

    override fun openPanel(session: ExtensionSession): View {
        // Tears down any previous session and panel first; the epoch bump in clear also makes
        // older in-flight replies stale.
        clear()
        this.session = session
        // Sits outside guarded, so a session without a draft throws straight to the caller.
        draft = requireNotNull(session.draft).state
        uiError = CommerceErrors.fromStatus(session.initialStatus)
        val panel = CustomerPanel(
            requireNotNull(context),
            object : CustomerPanel.Listener {
                override fun onClose() = guarded { s -> s.close() }
                override fun onClear() = guarded { s -> s.draft?.clear() }
                override fun onEdit() = guarded { s -> s.draft?.edit() }
                override fun onSearch() = guarded { s -> s.draft?.submit() }
                override fun onMore() = request(CustomerSession.Action.MORE)
                override fun onSelect(id: String) = request(CustomerSession.Action.SELECT, null, id)
                // Back and Info bump epoch and cancel the pending call before changing the model,
                // so a reply for the abandoned view cannot overwrite it.
                override fun onBack() = guarded { s ->
                    epoch++
                    s.cancelRequest()
                    model.backToResults()
                    uiError = null
                    render()
                }
                override fun onInfo() = guarded { s ->
                    epoch++
                    s.cancelRequest()
                    model.showInfo()
                    uiError = null
                    render()
                }
                override fun onOrders() = guarded { s ->
                    if (model.showOrders()) {
                        request(CustomerSession.Action.ORDERS)
                    } else {
                        render()
                    }
                }
                override fun onMoreOrders() = request(CustomerSession.Action.ORDERS_MORE)
                override fun onConfirmIdentity() = guarded { s -> s.confirmIdentity() }
            },
            CommerceImages.loader(session, null),
        )
        this.panel = panel
        // The draft callbacks capture this session, so they go quiet once a later openPanel or
        // clear replaces this.session.
        val liveSession = session
        session.draft?.setListener(
            { draft ->
                if (this.session === liveSession) changed(draft)
            },
        ) { query ->
            if (this.session === liveSession) request(CustomerSession.Action.SEARCH, query, null)
        }
        render()
        return panel
    }

    private fun changed(draft: DraftState) = guarded { s ->
        if (draft.revision != this.draft.revision) {
            epoch++
            model.reset()
            result = null
            uiError = null
            panel?.invalidateSession()
        }
        this.draft = draft
        render()
    }

    private fun request(action: CustomerSession.Action, query: String? = null, id: String? = null) =
        guarded { active ->
            // Anything but a new search continues from the current, still valid result.
            val ref = if (action == CustomerSession.Action.SEARCH) {
                null
            } else {
                // Non-search actions quietly do nothing when there is no result or the session no
                // longer treats it as current.
                result?.takeIf { active.isCurrent(it) } ?: return@guarded
            }
            // A null from prepare ends the action before epoch changes.
            val request = model.prepare(action, query, id) ?: return@guarded
            // For example, epoch 7 gives ticket 8; if a draft change during the round trip makes
            // epoch 9, the reply is ignored.
            val ticket = ++epoch
            if (action == CustomerSession.Action.SEARCH) result = null
            uiError = null
            render()
            // render runs under guarded, and an exception there ends in clear(), which bumps
            // epoch, so liveness is checked again before sending.
            if (!live(active, ticket)) return@guarded
            val method = when (action) {
                CustomerSession.Action.SEARCH -> "search"
                CustomerSession.Action.MORE -> "more"
                CustomerSession.Action.SELECT -> "select"
                CustomerSession.Action.ORDERS -> "orders"
                CustomerSession.Action.ORDERS_MORE -> "ordersMore"
            }
            active.request(method, request.params, ref) { reply ->
                if (!live(active, ticket)) return@request
                if (reply.status != "OK") {
                    // An error is shown only when applyFailure returns true.
                    if (model.applyFailure(request, reply.status)) {
                        handleError(CommerceErrors.fromStatus(model.state.errorCode))
                    }
                    return@request
                }
                var accepted: ResultRef? = null
                // The lambda returns false when the ticket has gone stale or acceptResult gives
                // null; otherwise it keeps the accepted ref.
                val applied = model.applySuccess(request, reply.data ?: JSONObject()) {
                    if (!live(active, ticket)) return@applySuccess false
                    accepted = reply.acceptResult()
                    accepted != null
                }
                if (!live(active, ticket)) return@request
                if (!applied) {
                    // With an error code, SEARCH and MORE also drop the result list before the
                    // error is shown; without one, the model is reset and the session closed.
                    if (model.state.errorCode != null) {
                        if (action == CustomerSession.Action.SEARCH || action == CustomerSession.Action.MORE) {
                            result = null
                            active.discardResults()
                        }
                        if (live(active, ticket)) handleError(CommerceErrors.fromStatus(model.state.errorCode))
                    } else {
                        model.reset()
                        result = null
                        panel?.invalidateSession()
                        active.close()
                    }
                    return@request
                }
                val next = accepted ?: return@request
                // An accepted ref that is not current is handled like the unrecoverable branch
                // above.
                if (!active.isCurrent(next)) {
                    model.reset()
                    result = null
                    panel?.invalidateSession()
                    active.close()
                    return@request
                }
                result = next
                // After SELECT, the draft is suspended once the result is accepted.
                if (action == CustomerSession.Action.SELECT) active.draft?.suspend()
                render()
            }
        }

    private fun handleError(error: LookupPanel.Error?) = guarded { active ->
        if (error != null && error.revokesResults) {
            // Snapshot used to tell whether epoch moved while discardResults ran.
            val ticket = epoch
            result = null
            model.reset()
            active.discardResults(
                error.clearsQuery,
                error == LookupPanel.Error.SCOPE_CHANGED,
            )
            // Skip showing the error when discarding the results already moved the panel on.
            if (error == LookupPanel.Error.SCOPE_CHANGED ||
                current() != active ||
                (epoch != ticket &&
                    (!error.clearsQuery || draft.display.isNotEmpty() || model.state.loading))
            ) {
                return@guarded
            }
        }
        uiError = error
        render()
    }

    private fun render() = guarded { active ->
        val rendered = result
        // Nothing is drawn while the stored result is stale.
        if (rendered != null && !active.isCurrent(rendered)) return@guarded
        val state = model.state
        panel?.render(
            CustomerPanel.State(
                draft.display,
                draft.editing,
                state.loading,
                uiError ?: CommerceErrors.fromStatus(state.errorCode),
                state.searched,
                state.customers,
                state.total,
                state.more,
                state.selected,
                state.ordersTab,
                state.orders,
                state.ordersSearched,
                state.orderTotal,
                state.orderMore,
                state.startDate,
                state.endDate,
            ),
            { current() == active && (rendered == null || active.isCurrent(rendered)) },
            CommerceImages.loader(active, rendered),
        )
    }

    private fun current(): ExtensionSession? =
        session?.takeIf(ExtensionSession::isCurrent)

    /**
     * Requires the same session object and no epoch change since the ticket was taken.
     */
    private fun live(active: ExtensionSession, ticket: Long): Boolean =
        current() === active && epoch == ticket

    /**
     * Runs the action only when a session is set and current. Any Exception closes that session,
     * ignoring close failures, and clears state only if the session was not replaced meanwhile.
     */
    private fun guarded(action: (ExtensionSession) -> Unit) {
        val active = session ?: return
        try {
            if (active.isCurrent) action(active)
        } catch (error: Exception) {
            try {
                active.close()
            } catch (ignored: Exception) {
            }
            if (session === active) clear()
        }
    }

    private fun clear() {
        // The bump invalidates every outstanding ticket. The panel field is nulled before
        // invalidateSession, and that call's exceptions are swallowed.
        epoch++
        session = null
        result = null
        model.reset()
        draft = DraftState()
        uiError = null
        val removed = panel
        panel = null
        try {
            removed?.invalidateSession()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Invalidation and panel close share the same teardown.
     */
    override fun onInvalidated(reason: InvalidateReason) = clear()

    override fun onClosePanel() = clear()

    override fun onDestroy() {
        clear()
        // Without a context, a later openPanel fails requireNotNull until onCreate runs again.
        context = null
    }
}
