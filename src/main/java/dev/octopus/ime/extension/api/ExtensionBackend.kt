/*
 * Subclasses answer a named action with a JSON reply, given an ExtensionBackendApi for making
 * further calls.
 */
package dev.octopus.ime.extension.api

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

abstract class ExtensionBackend {
  @Throws(ExtensionBackendFailure::class, IOException::class, JSONException::class)
  abstract fun request(action: String, params: JSONObject, api: ExtensionBackendApi): JSONObject
}
