/*
 * A shared OkHttp client for lookup images, plus a download helper. The client sends no cookies or
 * credentials, uses no proxy, follows no redirects, keeps no cache and caps each phase at five
 * seconds. Its DNS step refuses any host that resolves to a non-public address. bytes runs a call
 * and returns the body only for a 200 image response within MAX_BYTES, checking the declared
 * length and then the streamed size.
 */
package dev.octopus.ime.ui

import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.OkHttpClient
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

object LookupImageNetwork {
    val client = OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .cache(null)
        .callTimeout(5, TimeUnit.SECONDS)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .dns(object : Dns {
            // Refuses hosts that resolve to any non-public address
            override fun lookup(hostname: String): List<InetAddress> {
                val addresses = Dns.SYSTEM.lookup(hostname)
                // Throws if the lookup is empty or if any address fails, so a host with both
                // public and private addresses is refused.
                require(addresses.isNotEmpty() && addresses.all(::publicAddress))
                return addresses
            }
        }).build()

    // IPv4 also excludes 0/8, multicast and above, 100.64/10 and 198.18/15; IPv6 only allows 2000::/3
    fun publicAddress(address: InetAddress) = !address.isAnyLocalAddress &&
        !address.isLoopbackAddress && !address.isLinkLocalAddress &&
        !address.isSiteLocalAddress && !address.isMulticastAddress && run {
        // Masks each byte to unsigned; for example, the byte -64 becomes 192.
        val bytes = address.address.map { it.toInt() and 0xff }
        when (bytes.size) {
            4 -> bytes[0] != 0 && bytes[0] < 224 &&
                !(bytes[0] == 100 && bytes[1] in 64..127) &&
                !(bytes[0] == 198 && bytes[1] in 18..19)
            16 -> bytes[0] in 0x20..0x3f
            else -> false
        }
    }

    /**
     * execute blocks the calling thread, and a Call can be executed only once.
     */
    fun bytes(call: Call): ByteArray = call.execute().use { response ->
        require(response.code == 200)
        val body = requireNotNull(response.body)
        val mediaType = body.contentType()
        // contentLength is -1 when the length is unknown, which passes here; the loop below still
        // enforces the limit.
        require(mediaType?.type == "image" && body.contentLength() <= LookupImagePolicy.MAX_BYTES)
        body.byteStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                // Throws as soon as the call is canceled, so a cancelled download stops
                // mid-stream.
                check(!call.isCanceled())
                val read = input.read(buffer)
                if (read < 0) break
                // For example, 3,140,000 bytes already buffered plus a read of 8192 exceeds
                // 3,145,728, so this throws.
                require(output.size() + read <= LookupImagePolicy.MAX_BYTES)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    }
}
