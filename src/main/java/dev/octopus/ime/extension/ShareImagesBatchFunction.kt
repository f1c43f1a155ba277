package dev.octopus.ime.extension

import dev.octopus.ime.extension.api.ResultRef

private class ShareImagesBatchFunction(
    private val session: ExtensionRuntime.Session,
    private val result: ResultRef,
    private val snapshot: ExtensionLease.SnapshotStamp,
) : () -> Boolean {
    /**
     * Passes the captured session, result and snapshot to shareImages$live and returns its Boolean
     * unchanged.
     */
    override fun invoke(): Boolean = ExtensionRuntime.Session.`shareImages$live`(session, result, snapshot)
}
