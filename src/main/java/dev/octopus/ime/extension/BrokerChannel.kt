/*
 * Wraps a LookupTransport so that each request is tied to an ExtensionLease stamp and at most one
 * request is live at a time, with late or stale replies dropped. Any Exception or LinkageError
 * from the transport or the callback fails the channel once. Failing closes the lease and the
 * transport, then reports through onFailure. The expected order is to construct, call start, then
 * request; close is final.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.service.LookupTransport

import org.json.JSONObject

internal class BrokerChannel(
    internal val lease: ExtensionLease,
    private val transport: LookupTransport,
    private val onFailure: (String?) -> Unit,
) {
    internal var closed = false
    private var failed = false

    init {
        // Registers the transport's failure hook first, so errors the transport reports later also
        // fail this channel; if registering throws, the channel fails at once.
        if (!guarded { transport.onFailure { fail(it) } }) fail()
    }

    fun start() {
        if (closed) return
        if (!guarded { transport.start() }) fail()
    }

    fun request(
        action: String,
        params: JSONObject,
        snapshot: ExtensionLease.SnapshotStamp? = null,
        canonicalAction: String = action,
        callback: (JSONObject?, ExtensionLease.RequestStamp) -> Unit,
    ) {
        if (closed || !lease.isCurrent() || snapshot != null && !lease.accepts(snapshot)) {
            return
        }
        val requestParams =
            try {
                // Copies params by reparsing its JSON text, so later edits by the caller cannot
                // change the sent request.
                JSONObject(params.toString())
            } catch (e: Exception) {
                fail()
                return
            } catch (e: LinkageError) {
                fail()
                return
            }
        cancel()
        val stamp = lease.beginRequest(snapshot) ?: return
        val envelope = lease.context(stamp, canonicalAction) ?: return
        // Lets the callback run at most once even if the transport replies twice.
        var completed = false
        val sent = guarded {
            transport.request(envelope, action, requestParams) { result ->
                if (!completed && !closed && lease.accepts(stamp)) {
                    completed = true
                    if (!guarded { callback(result, stamp) }) fail()
                }
            }
        }
        if (!sent) fail()
    }

    fun cancel() {
        lease.retireRequest()
        if (closed) {
            return
        }
        if (!guarded { transport.cancel() }) fail()
    }

    fun close() {
        if (closed) return
        closed = true
        lease.close()
        guarded { transport.close() }
    }

    private fun fail(reason: String? = null) {
        // Only the first failure is reported.
        if (failed) return
        failed = true
        close()
        guarded { onFailure(reason) }
    }

    // Runs the block, swallowing Exception and LinkageError; returns whether it completed.
    private inline fun guarded(block: () -> Unit): Boolean =
        try {
            block()
            true
        } catch (e: Exception) {
            false
        } catch (e: LinkageError) {
            false
        }
}
