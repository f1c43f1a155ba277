/*
 * Handles one step of a chain that authorizes images one by one. The response for items[index] has
 * three outcomes. It can continue the chain at index + 1 through shareImagesAuthorize. It can
 * cancel the batch when the share is no longer live for this session, result and snapshot.
 * Otherwise it ends the chain through shareImagesFail with a mapped ShareResult.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.CoreResultStore.VerifiedImage
import dev.octopus.ime.extension.ExtensionLease.RequestStamp
import dev.octopus.ime.extension.ExtensionLease.SnapshotStamp
import dev.octopus.ime.extension.api.ImageDelivery
import dev.octopus.ime.extension.api.ResultRef
import dev.octopus.ime.extension.api.ShareResult

import org.json.JSONObject

internal class ShareImagesAuthorizeHandler(
    private val batch: ExtensionImageTransfer,
    private val snapshot: SnapshotStamp,
    private val item: VerifiedImage,
    private val index: Int,
    private val session: ExtensionRuntime.Session,
    private val result: ResultRef,
    private val done: (ShareResult) -> Unit,
    private val items: List<VerifiedImage>,
    private val delivery: ImageDelivery,
    private val runtime: ExtensionRuntime,
) : (JSONObject?, RequestStamp) -> Unit {
    override fun invoke(
        response: JSONObject?,
        stamp: RequestStamp,
    ) {
        when {
            !shareImagesLive(session, result, snapshot) -> batch.cancel()
            // Success needs all of these: status "OK", both tokens equal to the snapshot's, and
            // echoed text equal to this item's text. Any mismatch goes to failure.
            response != null &&
                response.opt("status") == "OK" &&
                response.opt("scopeToken") == snapshot.scopeToken &&
                response.opt("resultToken") == snapshot.resultToken &&
                response.opt("text") == item.text ->
                shareImagesAuthorize(batch, items, delivery, session, runtime, snapshot, result, done, index + 1)
            else -> {
                val raw = response?.opt("status") as? String
                // The first ShareResult whose failureStatus equals the normalized status is used.
                // If none matches, "OK" gives INVALID_RESPONSE, because a status of "OK" here
                // means a token or text check failed. Anything else gives FAILED.
                val mapped =
                    ShareResult.entries.firstOrNull {
                        it.failureStatus != null && it.failureStatus == session.normalizeStatus(raw)
                    }
                shareImagesFail(
                    batch,
                    session,
                    result,
                    snapshot,
                    done,
                    mapped ?: if (raw == "OK") ShareResult.INVALID_RESPONSE else ShareResult.FAILED,
                )
            }
        }
    }
}
