package dev.octopus.ime.extension

import dev.octopus.ime.extension.api.ResultRef

internal class ShareImagesLiveCheck(
    private val session: ExtensionRuntime.Session,
    private val result: ResultRef,
    private val snapshot: ExtensionLease.SnapshotStamp,
) : () -> Boolean {
    /**
     * True while the share begun with this result and snapshot is still live.
     */
    override fun invoke(): Boolean = shareImagesLive(session, result, snapshot)
}
