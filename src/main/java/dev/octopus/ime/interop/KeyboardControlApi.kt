/*
 * Routes calls named by a string, with an optional untyped argument map and an optional Activity,
 * to OctopusKeyboard and AccountAccess, and turns their results into plain maps, strings, booleans
 * or null. Argument maps are checked strictly: unknown keys or wrongly typed values throw
 * exceptions whose message is an upper-case code, which errorCode pulls out for the caller.
 * Methods that open settings screens need the main thread and a live Activity, and
 * requiresActivity lets a caller check this before calling invoke.
 */
package dev.octopus.ime.interop

import android.app.Activity
import android.content.Context
import android.os.Looper
import dev.octopus.ime.OctopusKeyboard
import dev.octopus.ime.account.AccountAccess
import dev.octopus.ime.config.ExtensionSettingsPatch
import dev.octopus.ime.config.KeyboardExtensions
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.config.KeyboardSettingsPatch
import org.json.JSONObject

internal class KeyboardControlApi(private val context: Context) {
    /**
     * Query methods return a value, action methods fall through to the final null, and an
     * unrecognised name throws UnsupportedOperationException.
     */
    fun invoke(method: String, arguments: Map<*, *>? = null, activity: Activity? = null): Any? {
        when (method) {
            "prepareResources" -> OctopusKeyboard.prepareResources(context)
            "getCapabilities" -> return OctopusKeyboard.getCapabilities(context)
            "getStatus" -> OctopusKeyboard.getStatus(context).let {
                return mapOf(
                    "enabled" to it.enabled,
                    "selected" to it.selected,
                    "resourceState" to it.resourceState,
                    "sdkVersion" to it.sdkVersion
                )
            }
            "openEnableSettings",
            "showInputMethodPicker",
            "openPhraseSettings",
            "openLearningSettings" -> {
                // The thread check runs before the Activity checks, so a background call fails
                // with MAIN_THREAD_REQUIRED even when no Activity is given.
                if (Looper.myLooper() != Looper.getMainLooper()) throw IllegalStateException("MAIN_THREAD_REQUIRED")
                val target = activity ?: throw IllegalStateException("ACTIVITY_UNAVAILABLE")
                // A finishing or destroyed Activity is rejected the same way as a missing one.
                if (target.isFinishing || target.isDestroyed) throw IllegalStateException("ACTIVITY_UNAVAILABLE")
                when (method) {
                    "openEnableSettings" -> OctopusKeyboard.openEnableSettings(target)
                    "showInputMethodPicker" -> OctopusKeyboard.showInputMethodPicker(target)
                    "openPhraseSettings" -> OctopusKeyboard.openPhraseSettings(target)
                    else -> OctopusKeyboard.openLearningSettings(target)
                }
            }
            "getSettings" -> return OctopusKeyboard.getSettings(context).map()
            "updateSettings" -> {
                // With no arguments, every field of the patch built below is null.
                val value = arguments ?: emptyMap<Any?, Any?>()
                // Any key outside these five rejects the whole call before any value is read.
                if (value.keys.any { it !in setOf("theme", "layout", "keyHeightDp", "sound", "haptics") }) throw IllegalArgumentException("INVALID_CONFIG")
                val heightValue = value["keyHeightDp"]
                // Only Int or Long pass, so 48.0 is rejected even though it is a whole number. The
                // range 44..56 is inclusive, so 56L becomes 56 and 57 throws.
                val height = when (heightValue) {
                    null -> null
                    is Int, is Long -> (heightValue as Number).toLong().also {
                        if (it !in 44..56) throw IllegalArgumentException("INVALID_CONFIG")
                    }.toInt()
                    else -> throw IllegalArgumentException("INVALID_CONFIG")
                }
                val patch = KeyboardSettingsPatch(
                    theme = value.stringValue("theme"),
                    layout = value.stringValue("layout"),
                    keyHeightDp = height,
                    sound = value.booleanValue("sound"),
                    haptics = value.booleanValue("haptics")
                )
                // The caller receives the settings returned by the update, including their
                // revision, not the patch it sent.
                return OctopusKeyboard.updateSettings(context, patch).map()
            }
            "getExtensions" -> return OctopusKeyboard.getExtensions(context).map()
            "updateExtensions" -> {
                val value = arguments ?: emptyMap<Any?, Any?>()
                // Only order and disabled are accepted, and each one is checked separately by ids.
                if (value.keys.any { it !in setOf("order", "disabled") }) throw IllegalArgumentException("INVALID_CONFIG")
                val patch = ExtensionSettingsPatch(
                    order = value.ids("order"),
                    disabled = value.ids("disabled")
                )
                return OctopusKeyboard.updateExtensions(context, patch).map()
            }
            "getLearningSettings" -> return OctopusKeyboard.getLearningSettings(context).let {
                mapOf("enabled" to it.enabled, "revision" to it.revision)
            }
            "beginAccountAuthorization" -> return AccountAccess.call(context, "clear")
                .getString("epoch")
            "completeAccountAuthorization" -> {
                // Null arguments throw IllegalStateException and malformed ones throw
                // IllegalArgumentException, but both carry ACCOUNT_SOURCE_INVALID, so errorCode
                // reports the same code.
                val value = arguments ?: throw IllegalStateException("ACCOUNT_SOURCE_INVALID")
                // The keys must be exactly epoch and account, so an extra or missing key fails.
                if (value.keys != setOf("epoch", "account") || value["epoch"] !is String ||
                    value["account"] !is Map<*, *>
                ) throw IllegalArgumentException("ACCOUNT_SOURCE_INVALID")
                // The account map is sent as a JSON string together with the epoch, and the call's
                // result is reduced to its accepted flag.
                return AccountAccess.call(
                    context,
                    "complete",
                    JSONObject(value["account"] as Map<*, *>).toString(),
                    value["epoch"] as String
                ).getBoolean("accepted")
            }
            "clearAccount" -> AccountAccess.call(context, "clear")
            "setAccount" -> AccountAccess.call(
                context,
                "set",
                JSONObject(arguments ?: emptyMap<Any?, Any?>()).toString()
            )
            else -> throw UnsupportedOperationException("METHOD_NOT_IMPLEMENTED")
        }
        // Action branches reach this point, so they return null to the caller.
        return null
    }

    companion object {
        /**
         * Returns the text before the first colon when it contains only upper-case letters and
         * underscores. For example, "INVALID_CONFIG: x" becomes INVALID_CONFIG, and "Bad key" or a
         * null message becomes INTERNAL_ERROR.
         */
        @JvmStatic
        fun errorCode(failure: Throwable): String =
            failure.message?.substringBefore(':')?.takeIf { it.matches(Regex("[A-Z_]+")) } ?: "INTERNAL_ERROR"
        /**
         * This set matches the four method names that invoke guards with the thread and Activity
         * checks.
         */
        @JvmStatic
        fun requiresActivity(method: String): Boolean = method in setOf(
            "openEnableSettings",
            "showInputMethodPicker",
            "openPhraseSettings",
            "openLearningSettings"
        )
    }

    /**
     * The revision is sent along with the five settings values, so a caller can tell which state
     * it holds.
     */
    private fun KeyboardSettings.map(): Map<String, Any> = mapOf(
        "theme" to theme,
        "layout" to layout,
        "keyHeightDp" to keyHeightDp,
        "sound" to sound,
        "haptics" to haptics,
        "revision" to revision
    )
    /**
     * Each extension entry is flattened into its own map, so the result holds only maps, lists and
     * plain values.
     */
    private fun KeyboardExtensions.map(): Map<String, Any> = mapOf(
        "revision" to revision,
        "order" to order,
        "disabled" to disabled,
        "entries" to entries.map {
            mapOf(
                "id" to it.id,
                "title" to it.title,
                "enabled" to it.enabled,
                "available" to it.available,
                "unavailableReason" to it.unavailableReason
            )
        }
    )
    /**
     * An absent key and an explicit null both give null, while any non-Boolean value throws
     * INVALID_CONFIG.
     */
    private fun Map<*, *>.booleanValue(key: String): Boolean? =
        when (val value = this[key]) { null -> null; is Boolean -> value; else -> throw IllegalArgumentException("INVALID_CONFIG") }
    private fun Map<*, *>.stringValue(key: String): String? =
        when (val value = this[key]) { null -> null; is String -> value; else -> throw IllegalArgumentException("INVALID_CONFIG") }

    // Absent key yields null; a present key must hold a list of at most 64 strings.
    private fun Map<*, *>.ids(key: String): List<String>? {
        if (!containsKey(key)) return null
        // Unlike stringValue and booleanValue, a key that is present with a null value fails this
        // cast and throws INVALID_CONFIG.
        val value = this[key] as? List<*> ?: throw IllegalArgumentException("INVALID_CONFIG")
        // A list such as ["a", 1] is rejected because of the number, and so is a list of 65
        // strings.
        if (value.size > 64 || value.any { it !is String }) throw IllegalArgumentException(
            "INVALID_CONFIG"
        )
        return value.map { it as String }
    }
}
