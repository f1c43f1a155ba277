/*
 * Calls back synchronously inside request and holds no state, so cancel and close have no work.
 */
package dev.octopus.ime.service

import org.json.JSONObject

// Answers every request with no result.
class NoOpLookupTransport internal constructor() : LookupTransport {
        override fun request(action: String, params: JSONObject, callback: (JSONObject?) -> Unit) {
            callback(null)
        }

        override fun cancel() {
        }

        override fun close() {
        }
    }
