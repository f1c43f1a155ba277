/*
 * Runs at most one extension session at a time, creating it through the factory and tearing it
 * down on close, failure or scope change. Session is the module's API: it checks its lease, binds
 * result-stamp tokens into broker requests, debounces draft searches, mounts the panel with an
 * optional draft input, and gates image loads, inserts and shares. Any Exception or LinkageError
 * thrown by module or host code inside a guarded call goes to recover, which disposes the session
 * and closes the platform with the editor restored. The top-level share functions authorize a
 * batch item by item through the channel and then deliver it.
 */
package dev.octopus.ime.extension

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.extension.api.BrokerReply
import dev.octopus.ime.extension.api.CommitResult
import dev.octopus.ime.extension.api.DraftController
import dev.octopus.ime.extension.api.DraftState
import dev.octopus.ime.extension.api.ExtensionSession
import dev.octopus.ime.extension.api.ImageDelivery
import dev.octopus.ime.extension.api.ImageRef
import dev.octopus.ime.extension.api.InvalidateReason
import dev.octopus.ime.extension.api.KeyboardExtension
import dev.octopus.ime.extension.api.ResultRef
import dev.octopus.ime.extension.api.ShareResult
import dev.octopus.ime.service.LookupTransport
import dev.octopus.ime.ui.HttpsLookupImageLoader
import dev.octopus.ime.ui.LookupDraftInput
import dev.octopus.ime.ui.LookupImagePolicy
import org.json.JSONObject

/**
 * Hosts one keyboard extension session at a time and mediates its requests,
 * image loads, text inserts and image shares.
 */
internal class ExtensionRuntime(
    internal val uiContext: Context,
    private val engine: EngineController,
    private val settings: KeyboardSettings,
    internal val platform: ExtensionPlatform,
    private val transport: ((() -> Unit) -> LookupTransport),
    internal val factory: ExtensionFactory,
    private val height: Int,
    private val demo: Boolean,
) {
    /**
     * Runs delayed searches and deferred callbacks; commitLocal compares the calling thread's
     * looper against this handler's looper.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * The only session allowed to act; recover, scopeChanged and Session.close compare against it
     * by identity, so calls from a replaced session are ignored.
     */
    internal var current: Session? = null
    /**
     * Once true, no session is opened again; set by recover and close.
     */
    internal var closed = false

    /**
     * No-op while closed or while a session exists; the first session starts with no initial
     * status.
     */
    fun open() {
        if (closed || current != null) return
        openSession(null)
    }

    /**
     * current is assigned before session.open, so code running during open sees this session as
     * current. If construction throws, session stays null, and recover(null) still closes the
     * runtime because current is null then.
     */
    private fun openSession(status: String?) {
        if (closed || !platform.targetCurrent()) return
        var session: Session? = null
        try {
            session = Session(status)
            current = session
            session.open()
            // The current == session check skips recovery when open already replaced or cleared
            // this session, for example by a scope change that reopened a new one.
            if (current == session && !session.isCurrent) recover(session)
        } catch (_: Exception) {
            recover(session)
        } catch (_: LinkageError) {
            recover(session)
        }
    }

    /**
     * Acts only for the current session, or for null when none is current. It closes the runtime
     * for good. Errors from platform.close are swallowed so recover itself does not throw.
     */
    internal fun recover(session: Session?) {
        if (closed || current != session) return
        // closed and current are set before dispose, so callbacks fired during dispose find the
        // session not current and their own recover calls return at once.
        closed = true
        current = null
        session?.dispose(InvalidateReason.FAILURE)
        try {
            platform.close(restoreEditor = true)
        } catch (_: Exception) {
        } catch (_: LinkageError) {
        }
    }

    /**
     * Replaces the session with a fresh one whose initial status is "LOOKUP_SCOPE_CHANGED". No new
     * session opens if dispose closed the runtime, another session already opened, or the target
     * is no longer current.
     */
    internal fun scopeChanged(session: Session) {
        if (closed || current != session) return
        current = null
        session.dispose(InvalidateReason.SCOPE_CHANGED)
        if (closed || current != null || !platform.targetCurrent()) return
        openSession("LOOKUP_SCOPE_CHANGED")
    }

    /**
     * Idempotent. Unlike recover, it disposes the session with the given reason but does not call
     * platform.close.
     */
    fun close(reason: InvalidateReason = InvalidateReason.CLOSED) {
        if (closed) return
        closed = true
        val session = current
        current = null
        session?.dispose(reason)
    }

    internal inner class Session(override val initialStatus: String?) : ExtensionSession {
        /**
         * The lease, transport and channel hold this session, so their failures end this session
         * only.
         */
        internal val lease = ExtensionLease(factory.id, LeaseValidity(this@ExtensionRuntime, this))
        internal val channel =
            BrokerChannel(
                lease,
                transport(CloseWhenCurrent(this)),
                ChannelErrorHandler(this@ExtensionRuntime, this),
            )
        /**
         * The result contract may be null; request checks for that before using it.
         */
        internal val results = CoreResultStore(lease, factory.resultContract)
        /**
         * Cancel functions of in-flight image loads. Each one removes itself when canceled or
         * delivered, and cancelImages runs whatever remains.
         */
        internal val imageRequests = mutableSetOf<() -> Unit>()

        private var extension: KeyboardExtension? = null
        private var panel: View? = null
        internal var combined: LinearLayout? = null
        internal var input: LookupDraftInput? = null
        /**
         * The revision grows on every display/ready change and on each clear; the debounced search
         * compares against it.
         */
        internal var draftState = DraftState()
        /**
         * At most one debounced search is pending, because every draft change calls resetBusiness,
         * which removes the previous one.
         */
        internal var pendingSearch: Runnable? = null
        internal var transfer: ExtensionImageTransfer? = null
        /**
         * True from the start of a share until shareImagesFail clears it or a reset runs; while
         * set, requests, inserts and new shares are refused.
         */
        internal var sharing = false

        override val isDemo: Boolean
            get() = demo

        /**
         * Every entry point checks this and re-checks it after calls into module or store code
         * that may end the session.
         */
        override val isCurrent: Boolean
            get() = lease.isCurrent()

        /**
         * A result counts as current only while the store still holds a snapshot for it.
         */
        override fun isCurrent(result: ResultRef): Boolean = results.snapshot(result) != null

        private val queryController: DraftController = QueryDraftController(this)

        override val draft: DraftController?
            get() = if (factory.usesDraft) queryController else null

        /**
         * Module listeners are invoked only through callback, and dispose clears them.
         */
        internal var changed: ((DraftState) -> Unit)? = null
        internal var search: ((String) -> Unit)? = null

        /**
         * Order matters: the channel starts first, and the draft input exists before the module is
         * created. isCurrent is re-checked after each module hook, since any hook may end the
         * session.
         */
        fun open() {
            channel.start()
            if (!isCurrent) return
            if (factory.usesDraft) createInput()
            val module = factory.create()
            // Creating the module may end the session; a stale module is destroyed at once.
            if (!isCurrent) {
                try {
                    module.onDestroy()
                } catch (_: Exception) {
                } catch (_: LinkageError) {
                }
                return
            }
            // extension is set before onCreate, so a dispose triggered inside onCreate still runs
            // the module's remaining hooks.
            extension = module
            module.onCreate(OpenExtensionHost(this@ExtensionRuntime))
            if (!isCurrent) return
            val view = module.openPanel(this)
            if (!isCurrent) return
            // If openPanel ended the session, the returned view is dropped and never mounted.
            panel = view
            notifyChanged()
            mount()
            input?.start()
        }

        /**
         * When the draft input closes, it closes the platform without restoring the editor, but
         * only while this session is current, and the call is guarded by callback.
         */
        internal fun createInput() {
            input =
                LookupDraftInput(
                    uiContext,
                    engine,
                    settings,
                    onChanged = { inputChanged() },
                    onSubmitted = InputQueryHandler(this, this@ExtensionRuntime),
                    onClosed = {
                        if (isCurrent) callback { platform.close(restoreEditor = false) }
                    },
                )
                .also(LookupDraftInput::embed)
        }

        /**
         * A draft is ready only with no preedit, non-blank text and at most 128 code points.
         * Example: text " ab " with empty preedit gives display " ab ", ready true and query "ab".
         * Adding preedit "c" gives display " ab c", ready false and query "". Emoji count as one
         * code point each.
         */
        internal fun inputChanged() {
            if (!isCurrent || !draftState.editing) return
            val draft = input ?: return
            val preedit = draft.snapshot?.preedit ?: ""
            val display = draft.text + preedit
            val ready = preedit.isEmpty() && draft.text.isNotBlank() &&
                draft.text.codePointCount(0, draft.text.length) <= 128
            // Edits that change neither display nor readiness keep the current results.
            if (display == draftState.display && ready == draftState.ready) return
            // Drops results, the pending search, the channel request, any transfer and image loads
            // tied to the old text before the new state is published.
            resetBusiness()
            if (!isCurrent) return
            draftState =
                DraftState(
                    display = display,
                    query = if (ready) draft.text.trim() else "",
                    ready = ready,
                    editing = true,
                    revision = draftState.revision + 1,
                )
            notifyChanged()
            mount()
            // A search is scheduled only for ready text.
            if (ready && isCurrent) {
                val revision = draftState.revision
                val requestedQuery = draftState.query
                // Search only after the draft has stayed unchanged for a short delay.
                val run =
                    Runnable {
                        // The runnable fires 350 ms later and searches only if the revision is
                        // unchanged, so text that has since been edited is never searched.
                        pendingSearch = null
                        if (
                            isCurrent &&
                            draftState.editing &&
                            draftState.ready &&
                            draftState.revision == revision
                        ) {
                            callback { search?.invoke(requestedQuery) }
                        }
                    }
                pendingSearch = run
                main.postDelayed(run, 350L)
            }
        }

        internal fun notifyChanged() {
            if (!isCurrent) return
            callback { changed?.invoke(draftState) }
        }

        /**
         * Without editing or without a live draft input, the panel is shown alone after being
         * detached from any old parent, such as the combined layout.
         */
        internal fun mount() {
            if (!isCurrent) return
            val body = panel ?: return
            val draft = input
            if (!draftState.editing || draft == null || draft.isClosed) {
                (body.parent as? ViewGroup)?.removeView(body)
                platform.show(body, height)
                return
            }
            // The combined vertical layout is created once per session and reused.
            val layout = combined ?: LinearLayout(uiContext).apply { orientation = LinearLayout.VERTICAL }.also { combined = it }
            // Children are rebuilt only when either view sits in another parent, so repeated
            // mounts do not churn the hierarchy.
            if (body.parent != layout || draft.view.parent != layout) {
                (body.parent as? ViewGroup)?.removeView(body)
                (draft.view.parent as? ViewGroup)?.removeView(draft.view)
                layout.removeAllViews()
                // The panel takes the remaining height and the draft wraps its content.
                layout.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                layout.addView(draft.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            platform.show(layout, height)
        }

        /**
         * beginBusiness runs first; commitLocal captures lease.businessRevision to detect a reset
         * made later. None of these steps is individually guarded, so a throw reaches the caller's
         * catch.
         */
        internal fun resetBusiness() {
            lease.beginBusiness()
            results.clear()
            pendingSearch?.let(main::removeCallbacks)
            pendingSearch = null
            channel.cancel()
            transfer?.cancel()
            transfer = null
            sharing = false
            cancelImages()
        }

        /**
         * restartQuery replaces the whole session through scopeChanged. clearQuery closes the
         * draft input and resets draft state while keeping the editing flag and bumping the
         * revision.
         */
        override fun discardResults(clearQuery: Boolean, restartQuery: Boolean) {
            if (!isCurrent) return
            if (restartQuery) {
                scopeChanged(this)
                return
            }
            resetBusiness()
            if (!isCurrent) return
            if (clearQuery) {
                input?.close()
                draftState =
                    DraftState(
                        editing = draftState.editing,
                        revision = draftState.revision + 1,
                    )
                notifyChanged()
            }
            if (isCurrent) mount()
        }

        override fun request(
            action: String,
            params: JSONObject,
            result: ResultRef?,
            done: (BrokerReply) -> Unit,
        ) {
            // Any throw in the body below ends the session through recover; validation failures
            // answer through failReply with a status string.
            try {
            if (!isCurrent) return
            val resultContract =
                factory.resultContract ?: run {
                    failReply("LOOKUP_REQUEST_INVALID", done)
                    return
                }
            val mappedAction =
                factory.actions[action] ?: run {
                    failReply("LOOKUP_REQUEST_INVALID", done)
                    return
                }
            if (sharing) {
                failReply("LOOKUP_REQUEST_INVALID", done)
                return
            }
            // A result that has lost its snapshot answers LOOKUP_SCOPE_CHANGED.
            val stamp = result?.let(results::snapshot)
            if (result != null && stamp == null) {
                failReply("LOOKUP_SCOPE_CHANGED", done)
                return
            }
            // A root request starts a new scope and drops the current results first.
            if (resultContract.isRoot(action)) {
                // A root request may not continue from a result.
                if (result != null) {
                    failReply("LOOKUP_REQUEST_INVALID", done)
                    return
                }
                resetBusiness()
                if (!isCurrent) return
            } else if (stamp == null) {
                failReply("LOOKUP_SCOPE_CHANGED", done)
                return
            }
            // The params are copied through their JSON text so the caller's object is never
            // modified.
            val bound = JSONObject(params.toString())
            // Drop caller-supplied tokens before adding the ones from the stamp.
            bound.remove("scopeToken")
            bound.remove("resultToken")
            if (stamp != null) {
                bound.put("scopeToken", stamp.scopeToken)
                bound.put("resultToken", stamp.resultToken)
            }
            val pending = results.prepareRequest(action, bound, result)
            if (pending == null) {
                failReply("LOOKUP_REQUEST_INVALID", done)
                return
            }
            // Image loads from the previous page are canceled before the new request is sent.
            cancelImages()
            channel.request(mappedAction, bound, stamp, action, RequestReplyHandler(this, action, result, pending, this@ExtensionRuntime, done))
            } catch (_: Exception) {
                recover(this)
            } catch (_: LinkageError) {
                recover(this)
            }
        }

        /**
         * If the caller's done throws, the session is ended.
         */
        private fun failReply(status: String, done: (BrokerReply) -> Unit) {
            try {
                done(FailReply(status))
            } catch (_: Exception) {
                recover(this)
            } catch (_: LinkageError) {
                recover(this)
            }
        }

        override fun cancelRequest() {
            if (!isCurrent) return
            results.cancelRequest()
            channel.cancel()
        }

        override fun images(result: ResultRef, productId: String): List<ImageRef> = results.images(result, productId)

        /**
         * A refused load still answers null, posted on main, and only while the result is current;
         * it returns a no-op canceler. A granted load returns an idempotent canceler.
         */
        override fun loadImage(result: ResultRef, url: String, done: (Bitmap?) -> Unit): () -> Unit {
            if (!isCurrent || !factory.networkImages || !results.allowsImageUrl(result, url) || !LookupImagePolicy.accepts(url)) {
                main.post {
                    if (isCurrent(result)) callback { done(null) }
                }
                return {}
            }
            var canceled = false
            var request: (() -> Unit)? = null
            // lateinit lets the cancel lambda remove itself from imageRequests.
            lateinit var cancel: () -> Unit
            cancel =
                {
                    if (!canceled) {
                        canceled = true
                        imageRequests.remove(cancel)
                        request?.invoke()
                    }
                }
            imageRequests += cancel
            request =
                HttpsLookupImageLoader().load(url) { image ->
                    if (canceled || !isCurrent(result)) return@load
                    imageRequests.remove(cancel)
                    callback { done(image) }
                }
            return cancel
        }

        override fun requestInsert(
            result: ResultRef,
            action: String,
            params: JSONObject,
            done: (CommitResult) -> Unit,
        ) {
            try {
            if (!isCurrent) return
            // Staleness is checked before availability, so a stale result reports STALE even when
            // the action is also wrong.
            val stamp = results.snapshot(result) ?: run {
                done(CommitResult.STALE)
                return
            }
            if (action != factory.insertAction || sharing) {
                done(CommitResult.UNAVAILABLE)
                return
            }
            val mapping = factory.insertMapping ?: run {
                done(CommitResult.UNAVAILABLE)
                return
            }
            // The id must be a String param; any other type answers UNAVAILABLE.
            val id = params.opt(mapping.idParam) as? String ?: run {
                done(CommitResult.UNAVAILABLE)
                return
            }
            val text = results.insertionText(result, id) ?: run {
                done(CommitResult.STALE)
                return
            }
            // The reply must echo this text and the stamp's tokens before anything is committed.
            channel.request(requireNotNull(factory.insertAction), mapping.request(id, stamp), stamp, "prepareInsert",
                RequestInsertHandler(this, stamp, text, this@ExtensionRuntime, done))
            } catch (_: Exception) { recover(this) } catch (_: LinkageError) { recover(this) }
        }

        /**
         * Off the main looper it answers UNAVAILABLE, posted to main. Local insert needs
         * localInsert and needsAccount without needsBroker. A null handoff answers REJECTED; a
         * refused consume shows a status message and answers REJECTED; otherwise the answer is
         * ACCEPTED_UNCONFIRMED.
         */
        override fun commitLocal(text: String, done: (CommitResult) -> Unit) {
            try {
            if (Looper.myLooper() != main.looper) {
                main.post { callback { done(CommitResult.UNAVAILABLE) } }
                return
            }
            if (!isCurrent) {
                done(CommitResult.STALE)
                return
            }
            if (!factory.localInsert || !factory.needsAccount || factory.needsBroker || sharing) {
                done(CommitResult.UNAVAILABLE)
                return
            }
            // The handoff is refused if resetBusiness ran after this point.
            val businessRevision = lease.businessRevision
            val handoff = ExtensionInsertHandoff.authorizeLocal(
                lease,
                text,
                platform::targetCurrent,
                CommitHandoff(this, businessRevision, this@ExtensionRuntime),
            )
            if (handoff == null) {
                done(CommitResult.REJECTED)
                return
            }
            val accepted = handoff.consume()
            if (!accepted) platform.showStatus("未确认插入结果，请检查输入框后再操作")
            done(if (accepted) CommitResult.ACCEPTED_UNCONFIRMED else CommitResult.REJECTED)
            } catch (_: Exception) { recover(this) } catch (_: LinkageError) { recover(this) }
        }

        /**
         * A share needs productImages, 1 to 9 selected images, no share already running, and at
         * least one URL per image accepted by the policy. Demo sessions answer DEMO before any
         * check.
         */
        override fun shareImages(
            result: ResultRef,
            images: List<ImageRef>,
            delivery: ImageDelivery,
            done: (ShareResult) -> Unit,
        ) {
            try {
            if (!isCurrent) return
            if (demo) {
                done(ShareResult.DEMO)
                return
            }
            val stamp = results.snapshot(result) ?: run {
                done(ShareResult.STALE)
                return
            }
            val selected = results.selection(result, images) ?: run {
                done(ShareResult.STALE)
                return
            }
            if (!factory.productImages || selected.size !in 1..9 || sharing || selected.any { image -> listOfNotNull(image.originUrl, image.thumbnailUrl).none(LookupImagePolicy::accepts) }) {
                done(ShareResult.FAILED)
                return
            }
            // sharing is set and the handle is stored before prepare runs, so shareImagesFail can
            // match this batch by identity.
            sharing = true
            val handle = platform.imageTransfer(ShareImagesLiveCheck(this, result, stamp))
            transfer = handle
            // Authorization runs once per distinct itemId, while prepare receives every selected
            // image.
            handle.prepare(
                selected.map(::ShareImageSource),
                ShareImagesCallback(this, handle, result, stamp, selected.distinctBy { it.itemId }, delivery, this@ExtensionRuntime, done),
            )
            } catch (_: Exception) { recover(this) } catch (_: LinkageError) { recover(this) }
        }

        /**
         * Only the current session may close; commitPending is passed as platform.close's first
         * argument, which recover names restoreEditor.
         */
        override fun close(commitPending: Boolean) {
            if (current == this) platform.close(commitPending)
        }

        override fun confirmIdentity() {
            if (isCurrent) platform.confirmIdentity()
        }

        /**
         * Maps LOOKUP_SESSION_INVALID to LOGIN_REQUIRED; every other value, null included, passes
         * through unchanged.
         */
        internal fun normalizeStatus(status: String?): String? = if (status == "LOOKUP_SESSION_INVALID") "LOGIN_REQUIRED" else status

        /**
         * Wraps every call into module-owned code; a throw ends this session through recover.
         */
        fun callback(action: () -> Unit) {
            try { action() } catch (_: Exception) { recover(this) } catch (_: LinkageError) { recover(this) }
        }

        private fun cancelImages() {
            // The loop runs over a copy, because each canceler removes itself from the set.
            imageRequests.toList().forEach { cancel ->
                try { cancel() } catch (_: Exception) {} catch (_: LinkageError) {}
            }
            imageRequests.clear()
        }

        fun dispose(reason: InvalidateReason) {
            // Revoke current state before delivering any callback to module-owned listeners.
            lease.close()
            results.clear()
            // Each step is guarded on its own, so one failing step does not skip the cleanup after
            // it.
            try { pendingSearch?.let(main::removeCallbacks) } catch (_: Exception) {} catch (_: LinkageError) {}
            pendingSearch = null
            try { channel.close() } catch (_: Exception) {} catch (_: LinkageError) {}
            try { transfer?.cancel() } catch (_: Exception) {} catch (_: LinkageError) {}
            transfer = null
            cancelImages()
            try { input?.close() } catch (_: Exception) {} catch (_: LinkageError) {}
            input = null
            changed = null
            search = null
            // The module is detached before its hooks run, so a re-entrant dispose does not call
            // onInvalidated, onClosePanel or onDestroy twice.
            val module = extension
            extension = null
            try { module?.onInvalidated(reason) } catch (_: Exception) {} catch (_: LinkageError) {}
            try { module?.onClosePanel() } catch (_: Exception) {} catch (_: LinkageError) {}
            try { module?.onDestroy() } catch (_: Exception) {} catch (_: LinkageError) {}
            panel = null
            // The combined layout is detached from its parent so no view of this session stays
            // mounted.
            try { (combined?.parent as? ViewGroup)?.removeView(combined) } catch (_: Exception) {} catch (_: LinkageError) {}
            combined = null
        }
    }
}

/**
 * A share stays live while its session is current and the result still holds the very stamp the
 * share began with; any reset or scope change ends it.
 */
internal fun shareImagesLive(session: ExtensionRuntime.Session, result: ResultRef, snapshot: ExtensionLease.SnapshotStamp): Boolean =
    session.isCurrent && session.results.snapshot(result) === snapshot

/**
 * Cancels the batch and reports the outcome only while the share is still live; a share made stale
 * by a reset or scope change gets no reply.
 */
internal fun shareImagesFail(
    batch: ExtensionImageTransfer,
    session: ExtensionRuntime.Session,
    result: ResultRef,
    snapshot: ExtensionLease.SnapshotStamp,
    done: (ShareResult) -> Unit,
    outcome: ShareResult,
) {
    batch.cancel()
    // Sharing is cleared only if this batch is still the active transfer, so a newer share keeps
    // its state.
    if (session.transfer === batch) {
        session.transfer = null
        session.sharing = false
    }
    if (shareImagesLive(session, result, snapshot)) session.callback { done(outcome) }
}

/**
 * Authorizes items in order by index and delivers once index equals items.size; for example, with
 * two items, requests go out for indexes 0 and 1, and delivery happens at index 2.
 */
internal fun shareImagesAuthorize(
    batch: ExtensionImageTransfer,
    items: List<CoreResultStore.VerifiedImage>,
    delivery: ImageDelivery,
    session: ExtensionRuntime.Session,
    runtime: ExtensionRuntime,
    snapshot: ExtensionLease.SnapshotStamp,
    result: ResultRef,
    done: (ShareResult) -> Unit,
    index: Int,
) {
    // Once the share is no longer live, the batch is canceled without any reply.
    if (!shareImagesLive(session, result, snapshot)) return batch.cancel()
    if (index == items.size) {
        val outcome = batch.deliver(delivery)
        // These outcomes take the failure path, which clears sharing when this batch is still the
        // active transfer.
        if (outcome in setOf(ShareResult.FAILED, ShareResult.UNSUPPORTED, ShareResult.REJECTED_OR_UNKNOWN, ShareResult.STALE)) {
            return shareImagesFail(batch, session, result, snapshot, done, outcome)
        }
        // After a successful delivery the session closes, committing pending input unless the
        // delivery was SHARE.
        session.close(delivery != ImageDelivery.SHARE)
        session.callback { done(outcome) }
        return
    }
    val item = items[index]
    // Each item is authorized through the channel with the share's original snapshot stamp.
    session.channel.request(
        PREPARE_IMAGES_ACTION,
        requireNotNull(runtime.factory.insertMapping).request(item.itemId, snapshot),
        snapshot,
        callback = ShareImagesAuthorizeHandler(batch, snapshot, item, index, session, result, done, items, delivery, runtime),
    )
}
