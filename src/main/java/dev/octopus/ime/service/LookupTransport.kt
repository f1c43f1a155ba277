/*
 * Contract for sending JSON requests whose reply, possibly null, is delivered through a callback.
 */
package dev.octopus.ime.service

import dev.octopus.ime.extension.api.ExtensionBackendFailure
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

interface LookupTransport {
    /**
     * start and onFailure default to no-ops, so implementers must supply only cancel, close and
     * the three-argument request.
     */
    fun start() {}
    /**
     * The default ignores the broker context and forwards legacyAction to the abstract request.
     */
    @Throws(ExtensionBackendFailure::class, IOException::class, JSONException::class)
    fun request(
        context: BrokerRequestContext,
        legacyAction: String,
        params: JSONObject,
        callback: (JSONObject?) -> Unit
    ) {
        request(legacyAction, params, callback)
    }
    fun cancel()
    fun close()
    fun onFailure(callback: (String) -> Unit) {}

    @Throws(ExtensionBackendFailure::class, IOException::class, JSONException::class)
    fun request(action: String, params: JSONObject, callback: (JSONObject?) -> Unit)
}
