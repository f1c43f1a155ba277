/*
 * A broker reply carrying only a status string, with no data and no accepted result.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.api.BrokerReply
import dev.octopus.ime.extension.api.ResultRef

import org.json.JSONObject

internal class FailReply(override val status: String) : BrokerReply {
    override val data: JSONObject? = null
    override fun acceptResult(): ResultRef? = null
}
