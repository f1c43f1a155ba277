/*
 * Reacts to the batch reporting whether it is ready, always by way of session.callback. Liveness
 * is checked when the callback runs: a dead share cancels the batch. A ready batch starts
 * authorization at index 0, and a batch that is not ready fails with FAILED.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.CoreResultStore.VerifiedImage
import dev.octopus.ime.extension.ExtensionLease.SnapshotStamp
import dev.octopus.ime.extension.api.ImageDelivery
import dev.octopus.ime.extension.api.ResultRef
import dev.octopus.ime.extension.api.ShareResult

internal class ShareImagesCallback(
    private val session: ExtensionRuntime.Session,
    private val batch: ExtensionImageTransfer,
    private val result: ResultRef,
    private val snapshot: SnapshotStamp,
    private val items: List<VerifiedImage>,
    private val delivery: ImageDelivery,
    private val runtime: ExtensionRuntime,
    private val done: (ShareResult) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        session.callback {
            when {
                !shareImagesLive(session, result, snapshot) -> batch.cancel()
                ready -> shareImagesAuthorize(batch, items, delivery, session, runtime, snapshot, result, done, 0)
                else -> shareImagesFail(batch, session, result, snapshot, done, ShareResult.FAILED)
            }
        }
    }
}
