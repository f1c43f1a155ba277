/*
 * Handles each customer backend request by handing it to a broker whose call hook forwards
 * operations to the api supplied with that same request, and turns the broker's failures into
 * backend failures that keep the same code.
 */
package dev.octopus.ime.extension.commerce.backend

import dev.octopus.ime.extension.api.ExtensionBackend
import dev.octopus.ime.extension.api.ExtensionBackendApi
import dev.octopus.ime.extension.api.ExtensionBackendFailure
import org.json.JSONObject

class WorkphoneCustomerBackend : ExtensionBackend() {
    private var api: ExtensionBackendApi? = null
    /**
     * The broker is built once, but its hook reads api only when it runs, so it works only while
     * request is running; at any other time requireNotNull throws.
     */
    private val broker = WorkphoneCustomerBroker { operation, params ->
        requireNotNull(api).call(operation, params)
    }

    override fun request(action: String, params: JSONObject, api: ExtensionBackendApi): JSONObject {
        this.api = api
        return try {
            broker.request(action, params)
        } catch (failure: WorkphoneLookupBroker.Failure) {
            throw ExtensionBackendFailure(failure.code)
        } finally {
            // Clearing api here means a broker call after request returns cannot reach the api
            // from an earlier request.
            this.api = null
        }
    }
}
