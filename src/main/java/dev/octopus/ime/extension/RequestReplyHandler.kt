/*
 * Turns a broker response into a BrokerReply through session.results.reply and hands it to done.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.DeclaredSnapshots.Prepared
import dev.octopus.ime.extension.ExtensionLease.RequestStamp
import dev.octopus.ime.extension.api.BrokerReply
import dev.octopus.ime.extension.api.ResultRef

import org.json.JSONObject

internal class RequestReplyHandler(
    private val session: ExtensionRuntime.Session,
    private val action: String,
    private val result: ResultRef?,
    private val prepared: Prepared,
    private val runtime: ExtensionRuntime,
    private val done: (BrokerReply) -> Unit,
) : (JSONObject?, RequestStamp) -> Unit {
    override fun invoke(
        response: JSONObject?,
        ticket: RequestStamp,
    ) {
        val reply = session.results.reply(ticket, action, response, result, prepared)
        // An invalid lookup response is closed and the session is recovered, and done is never
        // called.
        if (reply.status == "LOOKUP_INVALID_RESPONSE") {
            reply.close()
            runtime.recover(session)
        } else {
            // The reply is closed after done returns or throws, so done must not keep the reply
            // for later use.
            try {
                done(reply)
            } finally {
                reply.close()
            }
        }
    }
}
