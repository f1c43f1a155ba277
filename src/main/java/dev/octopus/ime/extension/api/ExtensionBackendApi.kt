/*
 * Lets a backend issue a named call with JSON params and get a JSON reply, or one of the declared
 * exceptions.
 */
package dev.octopus.ime.extension.api

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

interface ExtensionBackendApi {
  @Throws(ExtensionBackendFailure::class, IOException::class, JSONException::class)
  fun call(action: String, params: JSONObject): JSONObject
}
