/*
 * Serves product lookup requests through a broker. The api is stored for the length of one request
 * so the broker's hook can forward operations to it, and broker failure codes are rethrown as
 * backend failures.
 */
package dev.octopus.ime.extension.commerce.backend

import dev.octopus.ime.extension.api.ExtensionBackend
import dev.octopus.ime.extension.api.ExtensionBackendApi
import dev.octopus.ime.extension.api.ExtensionBackendFailure
import org.json.JSONObject

class WorkphoneProductBackend : ExtensionBackend() {
    private var api: ExtensionBackendApi? = null
    /**
     * The hook reads api lazily. It throws if the broker calls it while no request is running.
     */
    private val broker = WorkphoneLookupBroker { operation, params ->
        requireNotNull(api).call(operation, params)
    }

    override fun request(action: String, params: JSONObject, api: ExtensionBackendApi): JSONObject {
        this.api = api
        return try {
            broker.request(action, params)
        } catch (failure: WorkphoneLookupBroker.Failure) {
            throw ExtensionBackendFailure(failure.code)
        } finally {
            // Runs on success and on failure, so api never outlives the request that supplied it.
            this.api = null
        }
    }
}
