/*
 * Turns a raw "slh" JSON object into an AccountCredential: the keys must match exactly, each value
 * passes text checks, the issuer resolves to a server through the given map, and the identifying
 * values form the scope.
 */
package dev.octopus.ime.account

import org.json.JSONObject

object AccountSchemes {
    const val SLH = "slh"
    const val WORKPHONE = "workphone"

    fun slh(raw: JSONObject, issuers: Map<String, String>): AccountCredential {
        // Set equality rejects both missing and extra keys.
        require(raw.keys().asSequence().toSet() == setOf("scheme", "sessionId", "issuer", "guid", "enterpriseSn", "accountSetId"))
        require(raw.get("scheme") == SLH)
        // Unknown issuers fail with ACCOUNT_ISSUER_DENIED.
        val server = issuers[slhText(raw, "issuer")] ?: error("ACCOUNT_ISSUER_DENIED")
        val scope = mapOf(
            "providerType" to "SLH",
            "subject" to "customer:${slhId(raw, "guid")}",
            "enterpriseSn" to slhText(raw, "enterpriseSn"),
            "accountSetId" to slhId(raw, "accountSetId"),
        )
        return AccountCredential(
            slhText(raw, "sessionId"),
            "",
            server,
            "",
            SLH,
            scope,
        )
    }

    // Values must be non-blank strings of at most 8192 chars without control characters.
    private fun slhText(obj: JSONObject, key: String): String {
        val value = obj.get(key) as? String ?: error("ACCOUNT_INVALID")
        require(value.isNotBlank() && value.length <= 8192 && value.none(Char::isISOControl))
        return value
    }

    private fun slhId(obj: JSONObject, key: String): String =
        slhText(obj, key).also {
            // Allows 1 to 19 digits without a leading zero; toLongOrNull also rejects 19-digit
            // values above Long.MAX_VALUE, such as 9999999999999999999.
            require(Regex("[1-9][0-9]{0,18}").matches(it) && it.toLongOrNull() != null)
        }
}
