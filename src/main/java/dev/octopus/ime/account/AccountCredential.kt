/*
 * Holds an account's credential strings and scope map; the scope is copied into an unmodifiable
 * map, and toString never prints the fields.
 */
package dev.octopus.ime.account

import java.util.Collections

class AccountCredential(
    val session: String,
    val phone: String,
    val server: String,
    val staff: String,
    val scheme: String = "workphone",
    scope: Map<String, String> = emptyMap(),
) {
    val scope: Map<String, String> = Collections.unmodifiableMap(LinkedHashMap(scope))

    override fun toString(): String = "AccountCredential(REDACTED)"
}
