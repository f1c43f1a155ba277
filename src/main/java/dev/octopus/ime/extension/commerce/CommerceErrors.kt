/*
 * Translates a lookup status string into the panel error to show, where null or "OK" means there
 * is no error to show.
 */
package dev.octopus.ime.extension.commerce

import dev.octopus.ime.ui.LookupPanel

object CommerceErrors {
    fun fromStatus(status: String?): LookupPanel.Error? = when (status) {
        // Any status not listed below, including an unrecognised code, falls through to
        // UNAVAILABLE rather than to null.
        null, "OK" -> null
        "LOOKUP_INVALID_RESPONSE" -> LookupPanel.Error.INVALID_RESPONSE
        "LOOKUP_QUERY_TOO_BROAD" -> LookupPanel.Error.QUERY_TOO_BROAD
        "LOOKUP_ACCESS_DENIED" -> LookupPanel.Error.ACCESS_DENIED
        "LOOKUP_IDENTITY_UNAVAILABLE" -> LookupPanel.Error.IDENTITY_UNAVAILABLE
        "LOOKUP_SCOPE_CHANGED" -> LookupPanel.Error.SCOPE_CHANGED
        "LOOKUP_SESSION_INVALID", "LOGIN_REQUIRED" -> LookupPanel.Error.LOGIN_REQUIRED
        "LOOKUP_RESULTS_CHANGED" -> LookupPanel.Error.RESULTS_CHANGED
        else -> LookupPanel.Error.UNAVAILABLE
    }
}
