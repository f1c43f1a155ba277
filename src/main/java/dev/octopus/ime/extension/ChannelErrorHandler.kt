/*
 * Handles a channel error code for a session. The code is ignored unless that session is still the
 * runtime's current one; otherwise the session is recovered and a status message chosen from the
 * code is shown.
 */
package dev.octopus.ime.extension

import dev.octopus.ime.extension.ExtensionRuntime.Session

internal class ChannelErrorHandler(
    private val runtime: ExtensionRuntime,
    private val session: Session,
) : (String?) -> Unit {
    override fun invoke(code: String?) {
        if (runtime.current !== session) return
        runtime.recover(session)
        // A null code recovers silently with no message, and any unlisted code falls back to the
        // catch-all message.
        val message = when (code) {
            null -> null
            "UNSUPPORTED_ACTION", "V1_MAPPING_UNAVAILABLE" ->
                "当前应用暂不支持此功能"
            "INVALID_RESPONSE" ->
                "当前应用返回的数据无法确认，请重试"
            "NO_COMMON_PROTOCOL" ->
                "当前应用暂不支持此功能"
            "CAPABILITIES_UNKNOWN" ->
                "当前应用能力尚未确认，请更新应用后重试"
            else -> "当前应用的功能连接未就绪，请重试"
        }
        if (message != null) runtime.platform.showStatus(message)
    }
}
