/*
 * Exposes a reply's status, optional JSON payload and optional result reference.
 */
package dev.octopus.ime.extension.api

import org.json.JSONObject

interface BrokerReply {
  fun acceptResult(): ResultRef?

  val status: String

  val data: JSONObject?
}
