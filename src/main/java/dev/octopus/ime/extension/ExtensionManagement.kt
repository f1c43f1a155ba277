/*
 * Builds the extension list for settings from discovered descriptors and stored settings, marking
 * each entry as available or giving a reason code. update and revokeSessions first check ids
 * against the registry, then write to SettingsStore. After writing, they broadcast a
 * package-scoped change action so listeners can reload. update returns a fresh get result that
 * reflects the write.
 */
package dev.octopus.ime.extension

import android.content.Context
import android.content.Intent
import dev.octopus.ime.account.AccountAccess
import dev.octopus.ime.backend.SampleBackendTransport
import dev.octopus.ime.config.ExtensionSettings
import dev.octopus.ime.config.ExtensionSettingsPatch
import dev.octopus.ime.config.KeyboardExtensionInfo
import dev.octopus.ime.config.KeyboardExtensions
import dev.octopus.ime.config.SettingsStore

object ExtensionManagement {
    /**
     * Example: package "a.b" yields "a.b.octopus.EXTENSIONS_CHANGED".
     */
    fun action(context: Context): String = "${context.packageName}.octopus.EXTENSIONS_CHANGED"

    fun get(context: Context): KeyboardExtensions {
        val registry = ExtensionRegistry.discover(context)
        val settings = SettingsStore(context).readExtensions()
        val demo = SampleBackendTransport.className(context) != null
        val accountScheme = AccountAccess.scheme(context)
        val entries = ordered(registry.descriptors, settings).map { descriptor ->
            val unavailableReason = unavailableReason(descriptor, accountScheme, demo)
            KeyboardExtensionInfo(
                id = descriptor.id,
                title = descriptor.title,
                enabled = settings.enabled(descriptor.id),
                available = unavailableReason == null,
                unavailableReason = unavailableReason,
            )
        }
        return KeyboardExtensions(settings.revision, entries, settings.order, settings.disabled)
    }

    internal fun unavailableReason(
        descriptor: ExtensionDescriptor,
        accountScheme: String?,
        demo: Boolean,
    ): String? = when {
        // The first matching branch wins. A localInsert descriptor that needs an account is
        // available once any scheme exists, before the backend checks. Demo mode makes every
        // non-localInsert descriptor available.
        !descriptor.needsBroker && !descriptor.needsAccount -> null
        demo && !descriptor.localInsert -> null
        descriptor.needsAccount && accountScheme == null -> "LOGIN_REQUIRED"
        descriptor.localInsert && descriptor.needsAccount -> null
        descriptor.backend == null -> "EXTENSION_UPGRADE_REQUIRED"
        descriptor.backend.scheme != accountScheme -> "ACCOUNT_SCHEME_MISMATCH"
        else -> null
    }

    fun update(context: Context, patch: ExtensionSettingsPatch): KeyboardExtensions {
        val ids = ExtensionRegistry.discover(context).descriptors.map { it.id }.toSet()
        // Only non-null order and disabled lists are checked. Any unknown id throws before the
        // store is written.
        listOfNotNull(patch.order, patch.disabled).forEach { values ->
            require(values.all(ids::contains)) { "INVALID_CONFIG: extension id" }
        }
        SettingsStore(context).updateExtensions(patch)
        // A broadcast failure here is not caught and propagates to the caller, unlike in
        // revokeSessions.
        context.sendBroadcast(Intent(action(context)).setPackage(context.packageName))
        return get(context)
    }

    fun revokeSessions(context: Context, id: String): Long {
        require(ExtensionSettings.validId(id)) { "INVALID_CONFIG: extension id" }
        val known = ExtensionRegistry.discover(context).descriptors.any { it.id == id }
        require(known) { "INVALID_CONFIG: extension id" }
        val revision = SettingsStore(context).revokeExtensionSessions(id)
        try {
            context.sendBroadcast(Intent(action(context)).setPackage(context.packageName))
        } catch (e: RuntimeException) {
            // The sessions are already revoked; a failed broadcast is ignored.
        }
        return revision
    }

    fun ordered(
        descriptors: List<ExtensionDescriptor>,
        settings: ExtensionSettings,
    ): List<ExtensionDescriptor> {
        // Example: order ["b","a"] ranks b as 0 and a as 1. Unlisted ids get Int.MAX_VALUE and
        // fall back to defaultOrder, then id. A duplicated id keeps its last index.
        val rank = settings.order.withIndex().associate { it.value to it.index }
        return descriptors.sortedWith(
            compareBy<ExtensionDescriptor> { rank[it.id] ?: Int.MAX_VALUE }
                .thenBy(ExtensionDescriptor::defaultOrder)
                .thenBy(ExtensionDescriptor::id),
        )
    }
}
