package dev.octopus.ime.extension

import dev.octopus.ime.extension.api.ResultRef

internal class ShareImagesBatchFunction(
    private val session: ExtensionRuntime.Session,
    private val result: ResultRef,
    private val snapshot: ExtensionLease.SnapshotStamp,
) : () -> Boolean {
    /**
     * Passes the captured session, result and snapshot to shareImagesLive and returns its Boolean
     * unchanged.
     */
    override fun invoke(): Boolean = shareImagesLive(session, result, snapshot)
}
