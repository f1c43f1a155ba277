/*
 * Issues and checks stamps that tie broker requests and result snapshots to one live extension
 * session. A stamp is accepted only while the lease is alive and its target is current, and only
 * if it came from this lease and matches the current counters. Every beginBusiness, beginRequest,
 * acceptSnapshot and retireRequest call advances requestEpoch, so only the most recently issued
 * request stamp stays valid. beginBusiness also bumps businessRevision and drops the stored
 * snapshot, which invalidates all earlier stamps. A closed lease never reopens.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.service.BrokerRequestContext
import java.util.UUID

internal class ExtensionLease(
    val extensionId: String,
    private val targetCurrent: () -> Boolean,
) {
    /**
     * Identity token compared with ===, so a stamp from another lease fails even when its counters
     * match.
     */
    private val owner = Any()
    private val sessionId = UUID.randomUUID().toString()
    private var alive = true
    private var requestEpoch = 0L
    var businessRevision = 0L
        private set
    private var snapshot: IssuedSnapshot? = null

    fun isCurrent(): Boolean {
        if (!alive) return false
        // Closing here is permanent: if targetCurrent later returns true again, the lease stays
        // dead.
        if (!targetCurrent()) {
            close(); return false
        }
        return true
    }

    fun beginBusiness(): Boolean {
        // A revision at its maximum closes the lease instead of wrapping around.
        if (!isCurrent() || businessRevision == Long.MAX_VALUE) {
            close(); return false
        }
        if (!advanceRequestEpoch()) return false
        businessRevision++; snapshot = null; return true
    }

    fun beginRequest(snapshot: ExtensionLease.SnapshotStamp? = null): ExtensionLease.RequestStamp? {
        if (!isCurrent() || snapshot != null && !accepts(snapshot)) return null
        if (!advanceRequestEpoch()) return null
        // The cast succeeds because accepts(snapshot) has already confirmed the type whenever
        // snapshot is non-null.
        return IssuedRequest(owner, businessRevision, requestEpoch, snapshot as IssuedSnapshot?)
    }

    fun accepts(request: ExtensionLease.RequestStamp): Boolean {
        val issued = request as? IssuedRequest ?: return false
        // Example: beginRequest moves the epoch from 4 to 5 and returns a stamp at 5. Any later
        // beginRequest, acceptSnapshot or retireRequest moves the epoch to 6, and the stamp is
        // then rejected.
        return issued.owner === owner && isCurrent() &&
            issued.businessRevision == businessRevision &&
            issued.requestEpoch == requestEpoch &&
            (issued.snapshot == null || accepts(issued.snapshot))
    }

    fun context(request: ExtensionLease.RequestStamp, canonicalAction: String): BrokerRequestContext? {
        if (!accepts(request)) return null
        return BrokerRequestContext(
            extension = extensionId,
            sessionId = sessionId,
            businessRevision = (request as IssuedRequest).businessRevision,
            action = canonicalAction,
        )
    }

    fun accepts(snapshot: ExtensionLease.SnapshotStamp): Boolean {
        val issued = snapshot as? IssuedSnapshot ?: return false
        return issued.owner === owner && isCurrent() &&
            issued.businessRevision == businessRevision && this.snapshot === issued
    }

    fun accepts(snapshot: ExtensionLease.SnapshotStamp, scopeToken: String?, resultToken: String?): Boolean =
        accepts(snapshot) && snapshot.scopeToken == scopeToken &&
            snapshot.resultToken == resultToken

    fun acceptSnapshot(
        request: ExtensionLease.RequestStamp,
        scopeToken: String,
        resultToken: String,
    ): ExtensionLease.SnapshotStamp? {
        // Both tokens must be 1 to 128 characters long, so an empty or longer token yields null.
        if (!accepts(request) || scopeToken.length !in 1..128 || resultToken.length !in 1..128) return null
        // Advancing the epoch retires the request that produced this snapshot, so that stamp
        // cannot be reused.
        if (!advanceRequestEpoch()) return null
        return IssuedSnapshot(owner, businessRevision, scopeToken, resultToken)
            .also { snapshot = it }
    }

    fun currentSnapshot(): ExtensionLease.SnapshotStamp? = if (isCurrent()) snapshot else null
    fun retireRequest() {
        // Invalidates any outstanding request stamp without starting a new request.
        if (alive) advanceRequestEpoch()
    }

    fun close() {
        // The counters are kept, and nothing sets alive back to true.
        alive = false; snapshot = null
    }

    private fun advanceRequestEpoch(): Boolean {
        if (requestEpoch == Long.MAX_VALUE) {
            close(); return false
        }
        requestEpoch++; return true
    }

    sealed interface RequestStamp
    sealed interface SnapshotStamp {
        val scopeToken: String
        val resultToken: String
    }

    private class IssuedRequest(
        val owner: Any,
        val businessRevision: Long,
        val requestEpoch: Long,
        val snapshot: IssuedSnapshot?,
    ) : ExtensionLease.RequestStamp

    private class IssuedSnapshot(
        val owner: Any,
        val businessRevision: Long,
        override val scopeToken: String,
        override val resultToken: String,
    ) : ExtensionLease.SnapshotStamp
}
