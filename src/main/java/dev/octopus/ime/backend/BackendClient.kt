/*
 * Posts JSON to a route under the account's HTTPS server and returns the data object of a
 * successful reply, turning status, size and envelope errors into ExtensionBackendFailure codes.
 * The slh scheme differs from the others in where the session travels, size limit, timeout, status
 * handling, JSON strictness and a final scope check. The caller's current callback is polled
 * before sending, during reading and before parsing, so a stale lookup stops with
 * LOOKUP_SCOPE_CHANGED.
 */
package dev.octopus.ime.backend

import dev.octopus.ime.account.AccountCredential
import dev.octopus.ime.account.AccountSchemes
import dev.octopus.ime.extension.api.ExtensionBackendFailure
import okhttp3.Call
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.TimeUnit

class BackendClient(private val http: OkHttpClient = network()) {
    fun call(account: AccountCredential, route: String, params: JSONObject, current: () -> Boolean, attach: (Call) -> Unit): JSONObject {
        // Throws whenever the caller reports that the lookup is no longer current.
        fun check() = if (!current()) throw ExtensionBackendFailure("LOOKUP_SCOPE_CHANGED") else Unit
        check()
        require(validRoute(route)) { "BACKEND_ROUTE_INVALID" }
        val url = account.server.toHttpUrl()
        require(url.isHttps && url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null) {
            "BACKEND_SERVER_DENIED"
        }
        val slh = account.scheme == AccountSchemes.SLH
        // The same limit bounds both the request body and the response body: 2 MiB for slh, 4 MiB
        // otherwise.
        val limit = if (slh) 2 * 1024 * 1024 else LIMIT
        val requestUrl = url.newBuilder().encodedPath(url.encodedPath + route).apply {
            if (!slh) addQueryParameter("sessionId", account.session)
        }.build()
        val body = params.toString().toByteArray()
        if (body.size > limit) throw ExtensionBackendFailure("LOOKUP_REQUEST_INVALID")
        val request = Request.Builder().url(requestUrl)
            .header(if (slh) "X-Session-Id" else "X-Phone-Sn", if (slh) account.session else account.phone)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        val call = http.newCall(request)
        // Tightens this call to 30 seconds, below the client's 60-second call timeout.
        if (slh) call.timeout().timeout(30, TimeUnit.SECONDS)
        // The call is handed to the caller before it runs, then currency is checked once more.
        attach(call)
        check()
        call.execute().use { response ->
            check()
            if (!slh && (response.code == 401 || response.code == 403)) throw ExtensionBackendFailure("LOGIN_REQUIRED")
            // Non-slh replies must be exactly 200; slh replies only reject redirects here, and
            // other non-2xx codes reach the error mapping below.
            if ((!slh && response.code != 200) || response.code in 300..399) throw ExtensionBackendFailure("LOOKUP_UPSTREAM_UNAVAILABLE")
            val responseBody = response.body ?: throw ExtensionBackendFailure("LOOKUP_INVALID_RESPONSE")
            // An unknown length is -1 and passes, so the read loop enforces the limit as bytes
            // arrive.
            if (responseBody.contentLength() > limit) throw ExtensionBackendFailure("LOOKUP_INVALID_RESPONSE")
            val output = ByteArrayOutputStream()
            responseBody.byteStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    check()
                    if (output.size() + read > limit) throw ExtensionBackendFailure("LOOKUP_INVALID_RESPONSE")
                    output.write(buffer, 0, read)
                }
            }
            check()
            val json = try {
                // For slh, malformed UTF-8 is reported as an error instead of being replaced.
                if (slh) StrictBackendJson.parse(
                    Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(output.toByteArray())).toString(),
                ) else JSONObject(output.toString("UTF-8"))
            } catch (_: Exception) {
                throw ExtensionBackendFailure("LOOKUP_INVALID_RESPONSE")
            }
            val code = json.opt("code")
            // A string or decimal code is treated as an invalid reply.
            if (code !is Int && code !is Long) throw ExtensionBackendFailure("LOOKUP_INVALID_RESPONSE")
            if ((code as Number).toLong() == 0L && response.code in 200..299) {
                val data = json.optJSONObject("data") ?: throw ExtensionBackendFailure("LOOKUP_INVALID_RESPONSE")
                // Each scope entry must be echoed unchanged in data, and an empty scope is refused
                // outright.
                if (slh && (account.scope.isEmpty() || account.scope.any { (key, value) -> data.opt(key) != value })) {
                    throw ExtensionBackendFailure("LOOKUP_SCOPE_CHANGED")
                }
                return data
            }
            // Outside slh, code -9 or BUSINESS_SESSION_INVALID becomes LOGIN_REQUIRED; for example
            // {"code":-9,"errorCode":"X"} yields LOGIN_REQUIRED.
            val errorCode = json.optString("errorCode").let { received ->
                if (slh || (code.toLong() != -9L && received != "BUSINESS_SESSION_INVALID")) received else "LOGIN_REQUIRED"
            }.let { if (!slh && it == "BUSINESS_CAPABILITY_UNSUPPORTED") "LOOKUP_ACCESS_DENIED" else it }
            // Any code outside ERRORS, including an empty errorCode, collapses to
            // LOOKUP_UPSTREAM_UNAVAILABLE.
            throw ExtensionBackendFailure(errorCode.takeIf(ERRORS::contains) ?: "LOOKUP_UPSTREAM_UNAVAILABLE")
        }
    }

    companion object {
        private const val LIMIT = 4 * 1024 * 1024
        private val ERRORS = setOf(
            "LOGIN_REQUIRED",
            "LOOKUP_SESSION_INVALID",
            "LOOKUP_ACCESS_DENIED",
            "LOOKUP_IDENTITY_UNAVAILABLE",
            "LOOKUP_SCOPE_CHANGED",
            "LOOKUP_REQUEST_INVALID",
            "LOOKUP_UPSTREAM_UNAVAILABLE",
            "LOOKUP_QUOTE_UNSUPPORTED",
        )
        /**
         * Allows slash-separated segments of letters, digits, underscore and hyphen, with no
         * leading, trailing or doubled slash.
         */
        fun validRoute(path: String) =
            path.length in 1..512 && path.matches(Regex("[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*"))
        /**
         * Redirects are never followed, and 3xx replies are rejected in call; cookies are neither
         * stored nor sent.
         */
        fun network() = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .cookieJar(CookieJar.NO_COOKIES).connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS).build()
    }
}
