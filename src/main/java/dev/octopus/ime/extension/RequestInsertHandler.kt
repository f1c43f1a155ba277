/*
 * Handles the reply to an insert request. ExtensionInsertHandoff.authorize checks the lease,
 * snapshot, response and text against each other. It is given a target check and a commit action
 * that closes the platform and commits the restored text. A null result becomes a failure code.
 * Otherwise the commit is consumed, and done gets ACCEPTED_UNCONFIRMED, or REJECTED with a status
 * message shown.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionLease.RequestStamp
import dev.octopus.ime.extension.ExtensionLease.SnapshotStamp
import dev.octopus.ime.extension.api.CommitResult

import org.json.JSONObject

internal class RequestInsertHandler(
    private val session: ExtensionRuntime.Session,
    private val snapshot: SnapshotStamp,
    private val text: String,
    private val runtime: ExtensionRuntime,
    private val done: (CommitResult) -> Unit,
) : (JSONObject?, RequestStamp) -> Unit {
    override fun invoke(
        response: JSONObject?,
        stamp: RequestStamp,
    ) {
        val commit =
            ExtensionInsertHandoff.authorize(
                session.lease,
                snapshot,
                response,
                text,
                runtime.platform::targetCurrent,
                { authorizedText: String ->
                    runtime.platform.close(true)
                    runtime.platform.commitRestored(authorizedText)
                },
            )
        if (commit == null) {
            val raw = response?.opt("status") as? String
            // The first CommitResult whose failureStatus equals the normalized status is used. If
            // none matches, a raw "OK" that failed authorization gives INVALID_RESPONSE, and any
            // other status, or a missing one, gives REJECTED.
            val mapped =
                CommitResult.entries.firstOrNull {
                    it.failureStatus != null && it.failureStatus == session.normalizeStatus(raw)
                }
            done(mapped ?: if (raw == "OK") CommitResult.INVALID_RESPONSE else CommitResult.REJECTED)
        } else {
            val consumed = commit.consume()
            if (!consumed) {
                runtime.platform.showStatus("未确认插入结果，请检查输入框后再操作")
            }
            done(if (consumed) CommitResult.ACCEPTED_UNCONFIRMED else CommitResult.REJECTED)
        }
    }
}
