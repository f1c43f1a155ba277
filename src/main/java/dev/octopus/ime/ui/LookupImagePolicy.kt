/*
 * Accepts only https URLs of at most 4096 characters on the default port, without user info or a
 * fragment, whose host is dotted, non-localhost and non-numeric; parse errors give false.
 */
package dev.octopus.ime.ui

import java.net.URI

object LookupImagePolicy {
    const val MAX_BYTES = 3_145_728

    fun accepts(value: String) = try {
        val uri = URI(value)
        val host = uri.host.orEmpty().lowercase()
        value.length <= 4096 && uri.scheme == "https" && uri.rawUserInfo == null &&
            uri.fragment == null && uri.port.let { it == -1 || it == 443 } &&
            host.contains('.') && host != "localhost" && !host.endsWith(".localhost") &&
            !host.matches(Regex("[0-9.]+")) && !host.contains(':')
    } catch (e: Exception) {
        false
    }
}
