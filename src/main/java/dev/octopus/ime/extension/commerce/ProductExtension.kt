/*
 * Runs a keyboard lookup panel for products: each submitted draft query becomes a "search" request
 * on the current ExtensionSession, and "more" requests page through the accepted result, which
 * also anchors detail views, product insertion and image sharing. openPanel binds one session and
 * one LookupPanel; panel and draft callbacks go through guarded, which runs only while that
 * session is current and tears everything down if a callback throws. Each operation bumps epoch
 * and keeps a copy, and its asynchronous reply is applied only while live still sees the same
 * session and epoch. clear resets all shared state on reopen, panel close, invalidation or
 * destroy.
 */
package dev.octopus.ime.extension.commerce

import android.content.Context
import android.view.View
import dev.octopus.ime.extension.api.CommitResult
import dev.octopus.ime.extension.api.DraftState
import dev.octopus.ime.extension.api.ExtensionHost
import dev.octopus.ime.extension.api.ExtensionSession
import dev.octopus.ime.extension.api.InvalidateReason
import dev.octopus.ime.extension.api.KeyboardExtension
import dev.octopus.ime.extension.api.ResultRef
import dev.octopus.ime.extension.api.ShareResult
import dev.octopus.ime.ui.LookupPanel
import org.json.JSONObject

class ProductExtension : KeyboardExtension() {
    private var context: Context? = null
    private var session: ExtensionSession? = null
    private var result: ResultRef? = null
    private var model = ProductSession()
    /**
     * Last draft state seen; its revision is compared in changed to tell a new query from a
     * display-only update.
     */
    private var draft = DraftState()
    private var panel: LookupPanel? = null
    /**
     * Product id shown in the detail view; null means the result list is shown.
     */
    private var detailId: String? = null
    private var uiError: LookupPanel.Error? = null
    /**
     * True while an insert or share is in flight; it blocks new requests, detail views and further
     * inserts or shares, and is rendered as loading.
     */
    private var operationBusy = false
    /**
     * Generation counter raised by every operation, query revision change and clear, so replies
     * from older operations fail live.
     */
    private var epoch = 0L
    /**
     * Token the panel sees as resultToken while no result is held; a fresh object on each new
     * search or revision makes the panel treat the list as new.
     */
    private var idleIdentity: Any = Object()

    override fun onCreate(host: ExtensionHost) {
        context = host.uiContext
    }

    override fun openPanel(session: ExtensionSession): View {
        // Drops any previous session and panel before the new session is bound.
        clear()
        this.session = session
        model = ProductSession(if (session.isDemo) "示例服饰 · 总部账套" else null)
        // Not wrapped in guarded, so a session without a draft throws straight to the caller.
        draft = requireNotNull(session.draft).state
        uiError = CommerceErrors.fromStatus(session.initialStatus)
        val created = LookupPanel(
            requireNotNull(context),
            object : LookupPanel.Listener {
                override fun onClose() = guarded { it.close() }
                override fun onConfirmIdentity() = guarded { it.confirmIdentity() }
                override fun onClearQuery() = guarded { it.draft?.clear() }
                override fun onEditQuery() = guarded {
                    detailId = null
                    it.draft?.edit()
                }
                override fun onSearch() = guarded { it.draft?.submit() }
                override fun onLoadMore() = request(ProductSession.Action.MORE)
                override fun onDetails(id: String) = guarded {
                    // Details open only for a product in the current list and only when nothing is
                    // loading or busy.
                    if (!operationBusy && !model.state.loading && model.state.products.any { product -> product.id == id }) {
                        detailId = id
                        it.draft?.suspend()
                        render()
                    }
                }
                override fun onBackToResults() = guarded {
                    detailId = null
                    it.draft?.suspend()
                    render()
                }
                override fun onInsert(attempt: LookupPanel.InsertionAttempt) = insert(attempt)
                override fun onShare(attempt: LookupPanel.ShareAttempt) = share(attempt)
            },
            CommerceImages.loader(session, null)
        )
        panel = created
        // Both listeners compare against the bound session, so draft events for an older session
        // after a reopen are ignored.
        session.draft?.setListener(
            { value -> if (this.session === session) changed(value) },
            { query -> if (this.session === session) request(ProductSession.Action.SEARCH, query) }
        )
        render()
        return created
    }

    private fun changed(value: DraftState) = guarded {
        // A new revision means the query changed: the epoch bump makes in-flight replies stale,
        // and the result and panel list are dropped; an equal revision only refreshes the display.
        if (value.revision != draft.revision) {
            epoch += 1
            model.reset()
            result = null
            idleIdentity = Object()
            detailId = null
            operationBusy = false
            uiError = null
            panel?.invalidateSession()
        }
        draft = value
        render()
    }

    private fun request(action: ProductSession.Action, submittedQuery: String? = null) = guarded { active ->
        if (operationBusy) return@guarded
        // SEARCH always starts without an anchor; MORE needs the held result. Example: MORE with
        // result null gives null from takeIf, and the elvis branch returns.
        val anchor = result.takeIf { action != ProductSession.Action.SEARCH } ?: if (action == ProductSession.Action.SEARCH) null else return@guarded
        if (anchor != null && !active.isCurrent(anchor)) return@guarded
        // A null from prepare means the model refuses the action, and nothing changes.
        val prepared = model.prepare(action, submittedQuery) ?: return@guarded
        epoch += 1
        val observed = epoch
        if (action == ProductSession.Action.SEARCH) {
            result = null
            idleIdentity = Object()
        }
        detailId = null
        uiError = null
        render()
        // render runs under guarded and can clear the session on failure, so liveness is checked
        // again before sending.
        if (!live(active, observed)) return@guarded
        val method = if (action == ProductSession.Action.SEARCH) "search" else "more"
        active.request(method, prepared.params, anchor) { response ->
            if (!live(active, observed)) return@request
            if (response.status != "OK") {
                // The error is shown only when applyFailure reports that the failure was applied
                // to the model.
                if (model.applyFailure(prepared, response.status)) handleError(CommerceErrors.fromStatus(model.state.errorCode))
                return@request
            }
            var accepted: ResultRef? = null
            // The commit callback accepts the response's result only while still live; returning
            // false leaves committed false.
            val committed = model.applySuccess(prepared, response.data ?: JSONObject()) {
                if (!live(active, observed)) return@applySuccess false
                accepted = response.acceptResult()
                accepted != null
            }
            if (!live(active, observed)) return@request
            // Without a commit, a recorded model error discards the session's results and is
            // shown; with no error, the session is closed and the panel invalidated.
            if (!committed) {
                if (model.state.errorCode != null) {
                    result = null
                    active.discardResults()
                    if (live(active, observed)) handleError(CommerceErrors.fromStatus(model.state.errorCode))
                } else {
                    model.reset()
                    result = null
                    panel?.invalidateSession()
                    active.close()
                }
                return@request
            }
            val ref = accepted ?: return@request
            // An accepted ref that is no longer current is treated like a lost session: reset and
            // close.
            if (!active.isCurrent(ref)) {
                model.reset()
                result = null
                panel?.invalidateSession()
                active.close()
                return@request
            }
            result = ref
            // For MORE the previous anchor is passed as continuingFrom; SEARCH passes null.
            render(anchor.takeIf { action == ProductSession.Action.MORE })
        }
    }

    private fun insert(attempt: LookupPanel.InsertionAttempt) = guarded { active ->
        val anchor = attempt.listIdentity as? ResultRef ?: return@guarded
        // The attempt must target the very result instance being shown (identity, not equality),
        // still current, with nothing loading or busy.
        if (anchor !== result || !active.isCurrent(anchor) || operationBusy || model.state.loading) return@guarded
        if (model.state.products.none { product -> product.id == attempt.productId }) return@guarded
        epoch += 1
        val observed = epoch
        operationBusy = true
        uiError = null
        render()
        if (!live(active, observed)) return@guarded
        active.requestInsert(
            anchor,
            "prepareInsert",
            JSONObject().put("productId", attempt.productId)
        ) { receipt ->
            if (!live(active, observed)) return@requestInsert
            // Busy is cleared and the panel told the attempt finished before the receipt is
            // examined.
            operationBusy = false
            panel?.acknowledgeInsertion(attempt)
            val failureStatus = receipt.failureStatus
            // Failures go through handleError, ACCEPTED_UNCONFIRMED shows nothing, and any other
            // receipt shows UNAVAILABLE only while the anchor is still current.
            when {
                failureStatus != null -> handleError(CommerceErrors.fromStatus(failureStatus))
                receipt == CommitResult.ACCEPTED_UNCONFIRMED -> Unit
                active.isCurrent(anchor) -> {
                    uiError = LookupPanel.Error.UNAVAILABLE
                    render()
                }
            }
        }
    }

    private fun share(attempt: LookupPanel.ShareAttempt) = guarded { active ->
        val anchor = attempt.listIdentity as? ResultRef ?: return@guarded
        if (anchor !== result || operationBusy || model.state.loading) return@guarded
        // A null selection from CommerceImages ends the attempt before anything changes.
        val images = CommerceImages.selection(active, anchor, attempt.selected) ?: return@guarded
        epoch += 1
        val observed = epoch
        operationBusy = true
        uiError = null
        render()
        if (!live(active, observed)) return@guarded
        active.shareImages(anchor, images, CommerceImages.delivery(attempt.delivery)) { receipt ->
            if (!live(active, observed)) return@shareImages
            operationBusy = false
            val failureStatus = receipt.failureStatus
            // DEMO only re-renders to clear the busy state; UNSUPPORTED, REJECTED_OR_UNKNOWN and
            // FAILED each map to their own image error.
            when {
                failureStatus != null -> handleError(CommerceErrors.fromStatus(failureStatus))
                receipt == ShareResult.DEMO -> render()
                receipt == ShareResult.UNSUPPORTED -> {
                    uiError = LookupPanel.Error.IMAGE_DIRECT_UNSUPPORTED
                    render()
                }
                receipt == ShareResult.REJECTED_OR_UNKNOWN -> {
                    uiError = LookupPanel.Error.IMAGE_UNCONFIRMED
                    render()
                }
                receipt == ShareResult.FAILED -> {
                    uiError = LookupPanel.Error.IMAGE_UNAVAILABLE
                    render()
                }
            }
        }
    }

    private fun handleError(error: LookupPanel.Error?) = guarded { active ->
        if (error?.revokesResults == true) {
            // Kept so a new operation started during discardResults can be noticed afterwards.
            val generation = epoch
            result = null
            model.reset()
            detailId = null
            operationBusy = false
            active.discardResults(error.clearsQuery, error == LookupPanel.Error.SCOPE_CHANGED)
            // Discarding may have started a newer operation; only show the error if nothing replaced it.
            if (error == LookupPanel.Error.SCOPE_CHANGED || current() !== active
                || (epoch != generation && (!error.clearsQuery || draft.display.isNotEmpty() || model.state.loading))
            ) return@guarded
        }
        // Non-revoking errors, and null, simply replace the shown error; null clears it.
        uiError = error
        render()
    }

    private fun render(continuingFrom: ResultRef? = null) = guarded {
        val ref = result
        // A held result that is no longer current suppresses rendering entirely.
        if (ref != null && !it.isCurrent(ref)) return@guarded
        val state = model.state
        // Loading combines model loading with busy, and a local uiError takes priority over the
        // model's error code.
        panel?.render(
            LookupPanel.State(
                resultToken = ref ?: idleIdentity,
                accountLabel = state.accountLabel,
                draftQuery = draft.query,
                products = CommerceImages.products(it, ref, state.products),
                loading = state.loading || operationBusy,
                canLoadMore = state.more,
                error = uiError ?: CommerceErrors.fromStatus(state.errorCode),
                searched = state.searched,
                selectedId = detailId,
                editingDraft = draft.editing,
                draftDisplay = draft.display,
                total = state.total
            ),
            { current() === it && (ref == null || it.isCurrent(ref)) },
            CommerceImages.loader(it, ref),
            continuingFrom
        )
    }

    /**
     * Gives the bound session only while it reports itself current, otherwise null.
     */
    private fun current(): ExtensionSession? = session?.takeIf { it.isCurrent }
    // A callback is only applied while its session is still current and no newer operation has started.
    private fun live(expected: ExtensionSession, observed: Long) = current() === expected && epoch == observed
    /**
     * Every callback path runs through here; any exception closes the session, ignores failures
     * while closing, and clears state.
     */
    private fun guarded(block: (ExtensionSession) -> Unit) {
        val active = session ?: return
        try {
            if (active.isCurrent) block(active)
        } catch (_: Exception) {
            try {
                active.close()
            } catch (_: Exception) {
            }
            // Clears only if the block did not already bind a different session, such as through
            // openPanel.
            if (session === active) clear()
        }
    }

    /**
     * The epoch bump makes every outstanding reply fail live; the panel is detached first, and
     * errors from invalidating it are swallowed.
     */
    private fun clear() {
        epoch += 1
        session = null
        result = null
        model.reset()
        draft = DraftState()
        detailId = null
        uiError = null
        operationBusy = false
        idleIdentity = Object()
        val retiredPanel = panel
        panel = null
        try {
            retiredPanel?.invalidateSession()
        } catch (_: Exception) {
        }
    }

    override fun onInvalidated(reason: InvalidateReason) = clear()
    override fun onClosePanel() = clear()
    /**
     * Also drops the context, so a later openPanel fails in requireNotNull(context).
     */
    override fun onDestroy() {
        clear()
        context = null
    }
}
